// Stand-in for com.amazonaws.mobile.client.results.SignInResult of the AWS Mobile Client (not served).
package com.amazonaws.mobile.client.results;

/**
 * Holds only the state; the AWS class also carries code delivery details and parameters.
 */
public class SignInResult {
    private final SignInState signInState;

    public SignInResult(SignInState signInState) {
        this.signInState = signInState;
    }

    public SignInState getSignInState() {
        return signInState;
    }
}
