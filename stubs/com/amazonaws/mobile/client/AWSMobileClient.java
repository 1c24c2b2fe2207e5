// Stand-in for com.amazonaws.mobile.client.AWSMobileClient (AWS Mobile Client, not served): Cognito sign-in.
// Cognito cannot be reached, so the user pool is the backend stand-in's user list: the JSON file named
// by the system property innosvet.users (default stubs/backend/data.json; format in stubs/README-auth.md).
// The signed-in user is kept in memory; callbacks run on the calling thread. A confirmed new user is announced
// to the backend stand-in (at the setting innosvet.api.url), as the user pool's post-confirmation trigger does.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Imitates the sign-in client as one shared instance. It finds users by e-mail in the loaded list
 * and moves them from unconfirmed or challenged to signed in by editing their JSON objects in
 * place. The signed-in and challenged users are kept in fields that later calls read.
 */
public class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private String usersPath;
    private JsonArray users;
    private JsonObject signedInUser;
    private JsonObject challengedUser;

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    /**
     * The context is ignored and no configuration is loaded, unlike the library, which reads its
     * awsconfiguration.json through it.
     */
    public void initialize(Context context, Callback<UserStateDetails> callback) {
        callback.onResult(new UserStateDetails(signedInUser != null ? UserState.SIGNED_IN : UserState.SIGNED_OUT));
    }

    /**
     * The validationData map is ignored here, unlike Cognito, which passes it to the pool's
     * pre-authentication trigger.
     */
    public void signIn(String username, String password, Map<String, String> validationData, Callback<SignInResult> callback) {
        try {
            JsonObject user = findUser(username);
            if (!user.get("password").getAsString().equals(password)) {
                throw new NotAuthorizedException("Incorrect username or password.");
            }
            String status = user.has("cognito_status") ? user.get("cognito_status").getAsString() : "CONFIRMED";
            if (status.equals("UNCONFIRMED")) {
                throw new UserNotConfirmedException("User is not confirmed.");
            } else if (status.equals("RESET_REQUIRED")) {
                throw new PasswordResetRequiredException("Password reset required for the user");
            } else if (status.equals("FORCE_CHANGE_PASSWORD")) {
                challengedUser = user;
                callback.onResult(new SignInResult(SignInState.NEW_PASSWORD_REQUIRED));
                return;
            }
            signedInUser = user;
            callback.onResult(new SignInResult(SignInState.DONE));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /** Answers the NEW_PASSWORD_REQUIRED challenge: the response is the new password. */
    public SignInResult confirmSignIn(String signInChallengeResponse) {
        if (challengedUser == null) {
            throw new IllegalStateException("No sign-in challenge to confirm");
        }
        challengedUser.addProperty("password", signInChallengeResponse);
        challengedUser.addProperty("cognito_status", "CONFIRMED");
        signedInUser = challengedUser;
        challengedUser = null;
        return new SignInResult(SignInState.DONE);
    }

    /**
     * Adds an unconfirmed user with the pool's attributes (alias, segment); the confirmation code is "sent" to the
     * e-mail, here standard output.
     */
    public void signUp(String username, String password, Map<String, String> userAttributes, Map<String, String> validationData, Callback<SignUpResult> callback) {
        try {
            findUser(username);
            callback.onError(new UsernameExistsException("User already exists"));
        } catch (UserNotFoundException e) {
            JsonObject user = new JsonObject();
            user.addProperty("email", username);
            userAttributes.forEach(user::addProperty);
            user.addProperty("preferred_username", alias(userAttributes, username));
            user.addProperty("custom:segment", "NonCustomers");
            user.addProperty("password", password);
            user.addProperty("cognito_status", "UNCONFIRMED");
            user.addProperty("confirmation_code", String.format("%06d", new Random().nextInt(1000000)));
            users.add(user);
            System.out.println("sign-in: confirmation code " + user.get("confirmation_code").getAsString() + " sent to " + username);
            callback.onResult(new SignUpResult());
        } catch (IOException e) {
            callback.onError(e);
        }
    }

    /** Confirms a signed-up user with the code sent to the e-mail, then announces the user to the backend. */
    public void confirmSignUp(String username, String signUpChallengeResponse, Callback<SignUpResult> callback) {
        try {
            JsonObject user = findUser(username);
            if (!user.has("confirmation_code") || !user.get("confirmation_code").getAsString().equals(signUpChallengeResponse)) {
                throw new CodeMismatchException("Invalid verification code provided, please try again.");
            }
            user.remove("confirmation_code");
            user.addProperty("cognito_status", "CONFIRMED");
            announce(user);
            callback.onResult(new SignUpResult());
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public void signOut() {
        signedInUser = null;
    }

    /** The signed-in user's string fields except password and cognito_status. */
    public Map<String, String> getUserAttributes() throws Exception {
        return attributes(signedInUser());
    }

    private static Map<String, String> attributes(JsonObject user) {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            if (field.getValue().isJsonPrimitive() && !field.getKey().equals("password") && !field.getKey().equals("cognito_status")) {
                attributes.put(field.getKey(), field.getValue().getAsString());
            }
        }
        return attributes;
    }

    /**
     * The new password is stored without any password policy check, unlike Cognito, which can
     * reject it with InvalidPasswordException.
     */
    public void changePassword(String oldPassword, String newPassword) throws Exception {
        JsonObject user = signedInUser();
        if (!user.get("password").getAsString().equals(oldPassword)) {
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        user.addProperty("password", newPassword);
    }

    /** A new user's alias: the first name's initial and the surname (else the e-mail's name), unaccented capitals, numbered when taken. */
    private String alias(Map<String, String> attributes, String email) {
        String name = attributes.getOrDefault("given_name", "").trim();
        String alias = Normalizer.normalize((name.isEmpty() ? "" : name.substring(0, 1)) + attributes.getOrDefault("family_name", ""), Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (alias.isEmpty()) {
            alias = email.substring(0, email.indexOf('@') + 1).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        }
        String taken = alias;
        for (int i = 2; aliasTaken(taken); i++) {
            taken = alias + i;
        }
        return taken;
    }

    private boolean aliasTaken(String alias) {
        for (JsonElement user : users) {
            JsonElement taken = user.getAsJsonObject().get("preferred_username");
            if (taken != null && taken.getAsString().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    /** The pool's post-confirmation trigger: the backend stand-in learns the user's attributes. */
    private void announce(JsonObject user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("innosvet.api.url", "http://127.0.0.1:8089/") + "users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new Gson().toJson(attributes(user)).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Post-confirmation trigger failed: HTTP " + connection.getResponseCode());
        }
    }

    private JsonObject signedInUser() throws Exception {
        if (signedInUser == null) {
            throw new Exception("Operation requires a signed-in state");
        }
        return signedInUser;
    }

    /** Users are read once per file; password changes stay in memory. */
    private JsonObject findUser(String username) throws IOException {
        String path = System.getProperty("innosvet.users", "stubs/backend/data.json");
        if (!path.equals(usersPath)) {
            try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
                users = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("users");
            }
            usersPath = path;
        }
        for (JsonElement user : users) {
            if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(username)) {
                return user.getAsJsonObject();
            }
        }
        throw new UserNotFoundException("User does not exist.");
    }
}
