/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought.
 */
package com.amazon.inapp.purchasing;

public final class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    public String toString() {
        return value;
    }
}
