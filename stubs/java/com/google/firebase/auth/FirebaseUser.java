// Stand-in (not Google's code): a signed-up account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * sendEmailVerification only counts calls in verificationEmailsSent; Firebase's sends a
 * verification email.
 */
public class FirebaseUser {
    private final String email;
    final String password;
    private final boolean emailVerified;
    public int verificationEmailsSent;
    public int passwordResetEmailsSent;

    FirebaseUser(String email, String password, boolean emailVerified) {
        this.email = email;
        this.password = password;
        this.emailVerified = emailVerified;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        verificationEmailsSent++;
        return Tasks.forResult(null);
    }
}
