/*
 * Pairs a stored row's integer id with its TransactionInfo, which starts as an empty instance so
 * the adapter's row reader can fill it through its setters.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import com.belvaren.sdk.monetization.TransactionInfo;

public class TransactionRecordInfo {
    private Integer id;
    private TransactionInfo transactionInfo = new TransactionInfo();

    public Integer getId() {
        return id;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }
}
