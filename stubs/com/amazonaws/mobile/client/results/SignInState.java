// Stand-in for com.amazonaws.mobile.client.results.SignInState of the AWS Mobile Client (not served).
package com.amazonaws.mobile.client.results;

/**
 * The AWS enum has more sign-in states than these three.
 */
public enum SignInState {
    DONE,
    SMS_MFA,
    NEW_PASSWORD_REQUIRED
}
