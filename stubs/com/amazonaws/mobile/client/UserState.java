// Stand-in for com.amazonaws.mobile.client.UserState of the AWS Mobile Client (not served).
package com.amazonaws.mobile.client;

/**
 * The AWS enum has more states than these two.
 */
public enum UserState {
    SIGNED_IN,
    SIGNED_OUT
}
