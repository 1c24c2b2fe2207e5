// Stand-in for com.amazonaws.mobile.client.Callback of the AWS Mobile Client (not served): the result callback of
// AWSMobileClient. A result is never null, whatever the callback's type argument.
package com.amazonaws.mobile.client

interface Callback<R> {
    fun onResult(result: R & Any)

    fun onError(e: Exception)
}
