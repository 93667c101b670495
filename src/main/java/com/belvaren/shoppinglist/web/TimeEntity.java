package com.belvaren.shoppinglist.web;

/**
 * Fields are filled by Gson, matching JSON keys to field names.
 */
public class TimeEntity {
    
    private long time;
    
    private int errorCode;
    
    private String errorMessage;
    
    /**
     * It is in seconds, we need to transform into milliseconds.
     */
    public long getTime() {
        // For example, 1500 seconds becomes 1500000 milliseconds.
        return time * 1000;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
}
