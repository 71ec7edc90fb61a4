/*
 * Checks the email and password fields, creates a Firebase Auth account, then asks Firebase to
 * send a verification link before closing with a toast. Errors set on the input layouts both show
 * the problem and decide validity. If account creation fails, a snackbar shows Firebase's message.
 */
package com.eltezo.freebooks;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Creates an email and password account and sends its verification email; the user signs in once
 * the address is verified.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Held as fields because isValid writes errors to them and then reads them back.
     */
    TextInputLayout email_textInput;
    TextInputLayout password_textInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        email_textInput = findViewById(R.id.email_textInput);
        password_textInput = findViewById(R.id.password_textInput);
        Button btn_signup = findViewById(R.id.btn_signup);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        btn_signup.setOnClickListener(view -> {
            String email = email_textInput.getEditText().getText().toString().trim();
            String password = password_textInput.getEditText().getText().toString().trim();
            if (!isValid(email, password)) {
                return;
            }
            mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    // The toast and the close wait for the verification request to finish, whether
                    // it succeeded or not.
                    task.getResult().getUser().sendEmailVerification().addOnCompleteListener(this, sent -> {
                        Toast.makeText(this, "Account created! Verification email sent to " + email, Toast.LENGTH_LONG).show();
                        finish();
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    });
                } else {
                    Snackbar.make(findViewById(R.id.signupRootId), task.getException().getMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
        });
    }

    private boolean isValid(String email, String password) {
        // Both errors are reset first, so only the problems found on this tap decide the result.
        email_textInput.setErrorEnabled(false);
        password_textInput.setErrorEnabled(false);
        if (email.isEmpty()) {
            email_textInput.setError("Email cannot be blank");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            email_textInput.setError("Invalid email id");
        }
        if (password.isEmpty()) {
            password_textInput.setError("Password cannot be blank");
        }
        // Setting an error message turns a layout's error state on, so any error set above makes
        // the result false. Both fields are checked, so both errors can show at once.
        return !email_textInput.isErrorEnabled() && !password_textInput.isErrorEnabled();
    }
}
