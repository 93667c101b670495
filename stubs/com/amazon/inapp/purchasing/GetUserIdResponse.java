/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought. The library alone makes these objects; the stand-in
 * never does.
 */
package com.amazon.inapp.purchasing;

public abstract class GetUserIdResponse {
    public enum GetUserIdRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    public abstract String getRequestId();
    public abstract String getUserId();
    public abstract GetUserIdRequestStatus getUserIdRequestStatus();
}
