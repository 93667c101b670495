package com.belvaren.sdk.monetization;

/**
 * Marks the classes that take part in donate purchasing.
 */
public interface IDonatePurchasing {
}
