/*
 * Checks that an email was typed, asks Firebase Auth to send a reset email to it, and reports the
 * outcome in a snackbar that stays until it is dismissed.
 */
package com.eltezo.freebooks;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sends the password reset email for the entered address.
 */
public class ForgotPassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        TextInputLayout email_textInput = findViewById(R.id.email_textInput);
        Button btn_reset = findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(view -> {
            // Surrounding spaces are trimmed, so an entry made only of spaces counts as blank.
            String email = email_textInput.getEditText().getText().toString().trim();
            if (email.isEmpty()) {
                email_textInput.setError("Email cannot be blank");
                return;
            }
            // Clears the blank-email error left by an earlier tap before the request is sent.
            email_textInput.setErrorEnabled(false);
            // Because the listener is bound to this activity, Firebase drops the callback once the
            // activity stops, so no snackbar is made for a screen that is gone.
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(this, task -> {
                // On failure the snackbar shows the exception text from Firebase as it is.
                String message = task.isSuccessful()
                        ? "Password reset email sent! Please check your inbox"
                        : task.getException().getMessage();
                Snackbar.make(findViewById(R.id.forgotRootId), message, Snackbar.LENGTH_INDEFINITE).show();
            });
        });
    }
}
