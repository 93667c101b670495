/*
 * Supported currencies; their declaration order indexes the currency sign resource array.
 */
package com.belvaren.android.shoplist.settings;

public enum Currencies {

	USD,
	EUR,
	GBP,
	RUB,
	CNY,
	UAH;

}
