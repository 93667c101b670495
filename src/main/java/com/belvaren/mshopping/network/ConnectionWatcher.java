package com.belvaren.mshopping.network;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Told when HttpConnectionManager starts a request and when it ends, whatever its outcome.
 */
public interface ConnectionWatcher {

    void onConnectionStart(HttpUriRequest request);

    void onConnectionEnd();

}
