/*
 * Records when a trial began by storing a millisecond timestamp in a private app file, and reports
 * how many whole days have passed since then. The constructor reads the file once. If the file
 * does not exist, the current time is written to it and used, so the first construction fixes the
 * start time for later runs. Any other read failure falls back to the current time without writing
 * it.
 */
package com.belvaren.shoppinglist.billing;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

/**
 * The days counter
 */
public class BillingTimer {

    /**
     * Start time in epoch milliseconds, fixed when the object is constructed.
     */
    private long time;
    
    public BillingTimer(Context context, String name) {
        time = readTime(context, name);
    }
    
    private long readTime(Context context, String name) {
        long time = 0;
        {           
            DataInputStream in = null;
            try {
                try {
                    in = new DataInputStream(context.openFileInput(name));
                    time = in.readLong();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    time = createFile(context, name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // A zero left by a failed read is replaced by now, so getPassedDays gives 0 instead of the
        // days since the epoch.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    private long createFile(Context context, String name) {
        long time = System.currentTimeMillis();
        {           
            DataOutputStream out = null;
            try {
                try {
                    out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
                    out.writeLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return time;
    }
    
    public long getInitTime() {
        return time;
    }
    
    public int getPassedDays() {
        Calendar now = Calendar.getInstance();
        // Integer division truncates, so 36 hours elapsed gives 1 day; a start time in the future
        // (for example after the clock moved back) gives a negative value, which is clamped to 0
        // next.
        int day = (int) ((now.getTimeInMillis() - time) / (1000 * 60 * 60 * 24));
        day = Math.max(0, day);
        return day;
    }
}
