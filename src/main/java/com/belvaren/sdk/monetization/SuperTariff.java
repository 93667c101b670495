/*
 * Mutable bean that pairs a tariff id and title with an optional nested Google block. That block
 * carries an integer price, a currency and a Google product id. Every field starts null and is
 * filled only through the setters. Callers should therefore null-check getGoogle and getPrice
 * before using them.
 */
package com.belvaren.sdk.monetization;

public class SuperTariff {

    private String tariffId;
    private Google google;
    private String title;

    public Google getGoogle() {
        return google;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getTitle() {
        return title;
    }

    public void setGoogle(Google google) {
        this.google = google;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Static nested class, so a Google block can be built and set without an enclosing SuperTariff
     * instance.
     */
    public static class Google {
        private Integer price;
        private String currency;
        private String googleProductId;

        public String getCurrency() {
            return currency;
        }

        public String getGoogleProductId() {
            return googleProductId;
        }

        public Integer getPrice() {
            return price;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setGoogleProductId(String googleProductId) {
            this.googleProductId = googleProductId;
        }

        public void setPrice(Integer price) {
            this.price = price;
        }
    }

}
