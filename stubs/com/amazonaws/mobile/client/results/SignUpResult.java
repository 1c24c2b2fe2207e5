// Stand-in for com.amazonaws.mobile.client.results.SignUpResult of the AWS Mobile Client (not served).
package com.amazonaws.mobile.client.results;

/**
 * Empty here; the AWS class carries confirmation state and code delivery details.
 */
public class SignUpResult {
}
