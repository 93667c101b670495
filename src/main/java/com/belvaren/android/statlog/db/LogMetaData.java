package com.belvaren.android.statlog.db;

public class LogMetaData {   
    private LogMetaData() {
    }    
}
