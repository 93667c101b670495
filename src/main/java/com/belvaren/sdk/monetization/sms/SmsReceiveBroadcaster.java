package com.belvaren.sdk.monetization.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;

/**
 * Passes the answer SMS of an SMS payment ("ok <transaction id>") to DonateDataService and keeps
 * it from other receivers.
 */
public class SmsReceiveBroadcaster extends BroadcastReceiver {

    /**
     * For tests: taken instead of the message pdus once.
     */
    public static String forcedReceivedSms = null;

    public SmsReceiveBroadcaster() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text;
        if (forcedReceivedSms != null) {
            text = forcedReceivedSms;
            forcedReceivedSms = null;
        } else {
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            if (pdus == null) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            for (Object pdu : pdus) {
                builder.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
            }
            text = builder.toString();
        }
        if (!DonateDataService.isDonateSmsAnswer(context, text)) {
            return;
        }
        Log.i("MONETIZATION", "SmsReceiveBroadcaster: answer sms received: " + text);
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
        DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
        try {
            dbHelper.smsLogUpdateReceived(text.split(" ")[1], true);
        } finally {
            dbHelper.close();
        }
        Intent answer = new Intent(DonateDataService.SMS_ANSWER_RECEIVED);
        answer.setClass(context, DonateDataService.class);
        answer.putExtra(DonateDataService.SMS_TEXT_MESSAGE, text);
        context.startService(answer);
    }
}
