package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;

import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.asynchttptask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;

/**
 * Polls the server for the confirmation of a PayPal payment and reports it to PayPalManager
 * through BillingService.
 */
public class TransactionInfoGetterForPaypal extends TransactionInfoGetter {
    String productName;
    String metaInfo;
    String transactionCheckUrl;

    public TransactionInfoGetterForPaypal(Context context, String transactionId, String productName, String metaInfo) {
        super(context, transactionId);
        this.productName = productName;
        this.metaInfo = metaInfo;
    }

    private void sendConfirmEvent(PaymentState state) {
        PayPalServerResponseInfo info = new PayPalServerResponseInfo();
        info.paymentMethod = getPaymentMethod();
        info.paymentState = state;
        info.transactionId = getTransactionId();
        info.metaInfo = metaInfo;

        Intent intent = new Intent(PayPalManager.PAYPAL_CONFIRM_EVENT);
        intent.setClass(getContext(), BillingService.class);
        intent.putExtra("info", info);
        getContext().startService(intent);
    }

    @Override
    protected boolean doOneStep() {
        String result = getTransactionInfoResult(getTransactionId(), transactionCheckUrl, getNotificationId(), getClassToNotify());
        BillingManagerHelper helper = new BillingManagerHelper(getContext(), getPaymentMethod());
        if ("confirmed".equals(result)) {
            helper.setServerInformed(getTransactionId(), true, true);
            sendConfirmEvent(PaymentState.PURCHASE_CONFIRMED);
            return true;
        } else if ("waiting".equals(result)) {
            helper.setServerInformed(getTransactionId(), true, false);
            AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), transactionCheckUrl, getNotificationId(), getClassToNotify(), startDelayForHttpTasks);
        }
        return false;
    }

    @Override
    protected void onTimeout() {
        sendConfirmEvent(PaymentState.UNABLE_TO_RECEIVE_CONFIRM);
    }

    @Override
    protected void prepare() {
        transactionCheckUrl = getUrlForHttpTransactionResultChecking(getTransactionId(), productName);
    }

    @Override
    public Class<?> getClassToNotify() {
        return PayPalManager.class;
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return PaymentMethod.PAYPAL;
    }
}
