/*
 * Signs a user in with email and password through Firebase Authentication and opens MainActivity
 * only when the account's email is verified. Text watchers check each field as it is typed and set
 * emailError and passwordError; the login button reruns emptyCheck on the trimmed text and starts
 * sign-in only when both flags are false. Outcomes appear in indefinite snackbars coloured from
 * values that onCreate stores in static fields, and an unverified account gets a snackbar whose
 * action resends the verification email. Two links open the signup and forgot-password screens
 * with the same enter and exit animation.
 */
package com.eltezo.freebooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {
    Context context;

    @BindView(R.id.input_email)
    EditText input_email;
    @BindView(R.id.btn_login)
    Button btn_login;
    @BindView(R.id.email_textInput)
    TextInputLayout email_textInput;
    @BindView(R.id.password_textInput)
    TextInputLayout password_textInput;
    @BindView(R.id.input_password)
    EditText input_password;
    @BindView(R.id.link_signup)
    TextView link_signup;
    @BindView(R.id.forgot_password)
    TextView forgot_password;

    FirebaseAuth mAuth;
    /**
     * Boxed flags that stay null until a watcher or emptyCheck sets them; the login click runs
     * emptyCheck first, so both hold a value when read.
     */
    Boolean emailError;
    Boolean passwordError;
    ProgressDialog progressDialog;
    /**
     * Static, filled in onCreate and read by the three snackbar helpers; snackbarview is the root
     * view they attach to.
     */
    static int colorSuccess;
    static int colorFailure;
    static View snackbarview;
    static int snackbarTextColor;
    static int snackbarActionTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        // Must follow setContentView so the layout's views exist when the @BindView fields are
        // filled.
        ButterKnife.bind(this);
        mAuth = FirebaseAuth.getInstance();
        colorFailure = getResources().getColor(R.color.snackbarFailureBackground);
        colorSuccess = getResources().getColor(R.color.snackbarSuccessBackground);
        snackbarview = findViewById(R.id.rootId);
        snackbarTextColor = getResources().getColor(R.color.snackbarText);
        snackbarActionTextColor = getResources().getColor(R.color.snackbarActionText);
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so it stays up until the sign-in callback cancels it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Authenticating...");
        link_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signupIntent = new Intent(context, SignupActivity.class);
                startActivity(signupIntent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgotPasswordIntent = new Intent(context, ForgotPassword.class);
                startActivity(forgotPasswordIntent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        input_email.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(s.length()>0){
                    Pattern p;
                    Matcher m;
                    final String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
                    p = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
                    m = p.matcher(s.toString());
                    if (!m.find()) {
                        email_textInput.setError("Invalid email id");
                        email_textInput.setErrorEnabled(true);
                        emailError=true;

                    } else {
                        email_textInput.setErrorEnabled(false);
                        emailError = false;

                    }
                }else{
                    email_textInput.setError("Email cannot be blank");
                    email_textInput.setErrorEnabled(true);
                    emailError = true;
                }

            }


        });

        input_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text is accepted; no length rule applies here.
                if (charSequence.length() == 0) {
                    password_textInput.setError("Password cannot be blank");
                    password_textInput.setErrorEnabled(true);
                    passwordError=true;
                } else {
                    passwordError=false;
                    password_textInput.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so a password of only spaces becomes empty and is
                // stopped by emptyCheck, and surrounding spaces are never sent.
                String email=email_textInput.getEditText().getText().toString().trim();
                String password=password_textInput.getEditText().getText().toString().trim();
                // emptyCheck replaces the flags from emptiness alone, so a non-empty address that
                // failed the pattern still goes on to sign-in.
                emptyCheck(email, password);
                if (!emailError && !passwordError) {
                    progressDialog.show();
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener((Activity) context, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        progressDialog.cancel();
                                        FirebaseUser user = mAuth.getCurrentUser();
                                        // Sign-in succeeded, so the current user is the one just
                                        // signed in; an unverified user stays on this screen.
                                        if (user.isEmailVerified()) {
                                            Intent mainIntent = new Intent(context,MainActivity.class);
                                            startActivity(mainIntent);
                                            overridePendingTransition(R.anim.enter,R.anim.exit);
                                            // Finishing removes the login screen, so pressing back
                                            // in MainActivity does not return here.
                                            finish();
                                        } else {
                                            showFailedSnackbarWithUser("Email address not verified !",user);
                                        }
                                    } else {
                                        progressDialog.cancel();
                                        // Messages are matched by lowercase substring: an unknown
                                        // account and a wrong password both show the same text,
                                        // and any other failure shows Firebase's message as it is.
                                        if (task.getException().getMessage().toLowerCase().contains("there is no user record") || task.getException().getMessage().toLowerCase().contains("the password is invalid")) {
                                            showFailedSnackbar("Invalid username or password");
                                        } else {
                                            showFailedSnackbar(task.getException().getMessage());
                                        }
                                    }
                                }
                            });
                }
            }
        });            }
    @Override
    public void onBackPressed() {
        // At the root of its task, back behaves normally; otherwise the process exits with status
        // 1.
        if(isTaskRoot()){
            super.onBackPressed();
        }else{
            System.exit(1);
        }
    }

    /**
     * Marks each empty or null field with an error and sets its flag; a non-empty field only
     * clears the flag and leaves any error text the watcher showed.
     */
    public void emptyCheck(String email, String password){
       Log.d("Validations",email);
        if (email == null ||email.isEmpty() ) {
            email_textInput.setErrorEnabled(true);
            email_textInput.setError("Email cannot be blank");
            emailError = true;
        } else {
            emailError = false;
        }

        if (password == null || password.isEmpty()) {
            password_textInput.setErrorEnabled(true);
            password_textInput.setError("Password cannot be blank");
            passwordError = true;
        } else {
            passwordError = false;
        }
    }
    /**
     * Indefinite, so it stays until the user taps OK; colours come from the static fields set in
     * onCreate.
     */
    private void showSuccessSnackBar(String message){
        final Snackbar snackbar = Snackbar.make(snackbarview, message, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(colorSuccess);
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(snackbarTextColor);
        TextView textViewAction = snackbarView.findViewById(R.id.snackbar_action);
        textViewAction.setTextColor(snackbarActionTextColor);
        snackbar.show();
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
    }

    /**
     * Same as the success snackbar except for the failure background.
     */
    private void showFailedSnackbar(String message){
        final Snackbar snackbar = Snackbar.make(snackbarview, message, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(colorFailure);
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(snackbarTextColor);
        TextView textViewAction = snackbarView.findViewById(R.id.snackbar_action);
        textViewAction.setTextColor(snackbarActionTextColor);
        snackbar.show();
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
    }
    /**
     * The action resends the verification email to this user, then shows whether the send worked.
     */
    private void showFailedSnackbarWithUser(String message,FirebaseUser user ){
        final Snackbar snackbar = Snackbar.make(snackbarview, message, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(colorFailure);
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(snackbarTextColor);
        TextView textViewAction = snackbarView.findViewById(R.id.snackbar_action);
        textViewAction.setTextColor(snackbarActionTextColor);
        snackbar.show();
        snackbar.setAction(R.string.resend_email, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the prompt first; the outcome of the send then shows in a new success
                // or failure snackbar.
                snackbar.dismiss();
                user.sendEmailVerification()
                        .addOnCompleteListener((Activity) context, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    showSuccessSnackBar("Verification email sent! Please check your inbox");
                                } else {
                                    showFailedSnackbar(task.getException().getMessage());
                                }
                            }
                        });
            }
        });
    }
}
