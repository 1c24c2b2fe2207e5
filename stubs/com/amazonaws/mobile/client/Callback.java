// Stand-in for com.amazonaws.mobile.client.Callback of the AWS Mobile Client (not served): the result callback of AWSMobileClient.
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
