// Stand-in for com.amazonaws.mobile.client.UserStateDetails of the AWS Mobile Client (not served).
package com.amazonaws.mobile.client;

/**
 * Holds only the state; the AWS class also carries a details map.
 */
public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
