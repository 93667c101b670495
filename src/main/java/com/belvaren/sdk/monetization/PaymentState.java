package com.belvaren.sdk.monetization;

public enum PaymentState {
    MONEY_CHARGED,
    PURCHASE_CONFIRMED,
    UNABLE_TO_RECEIVE_CONFIRM,
    CANCELLED,
    FAILED
}
