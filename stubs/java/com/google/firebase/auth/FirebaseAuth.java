// Stand-in (not Google's code): Firebase Authentication with email and password. The accounts are
// the "accounts" section of the stand-ins' data file (StandInData: email, password, emailVerified)
// plus those created while the app runs; the stand-in sends no mail, it counts what it would send.
// Failures carry the messages that Google's service gives.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> created = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = find(email);
        if (user == null) {
            // Plain Exception here; Firebase fails with FirebaseAuthException subclasses, so
            // failures differ only by message.
            return Tasks.forException(new Exception(NO_USER));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception(WRONG_PASSWORD));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (find(email) != null) {
            return Tasks.forException(new Exception(EMAIL_IN_USE));
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        // No format check on the email here; Firebase rejects a badly formatted address.
        FirebaseUser user = new FirebaseUser(email, password, false);
        created.put(email.toLowerCase(), user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        FirebaseUser user = find(email);
        if (user == null) {
            return Tasks.forException(new Exception(NO_USER));
        }
        user.passwordResetEmailsSent++;
        return Tasks.forResult(null);
    }

    /** The account with this email, from the accounts created here or else the data file. */
    public synchronized FirebaseUser find(String email) {
        FirebaseUser user = created.get(email.toLowerCase());
        if (user != null) {
            return user;
        }
        try {
            List<Map<String, Object>> accounts = StandInData.section("accounts");
            for (Map<String, Object> account : accounts) {
                if (email.equalsIgnoreCase((String) account.get("email"))) {
                    user = new FirebaseUser((String) account.get("email"), (String) account.get("password"),
                            Boolean.TRUE.equals(account.get("emailVerified")));
                    created.put(email.toLowerCase(), user);
                    return user;
                }
            }
        } catch (Exception e) {
            // no data file: only the accounts created here exist
        }
        return null;
    }
}
