/*
 * Exercises LoginActivity, SignupActivity and ForgotPassword against the accounts
 * FirebaseAuth.getInstance() holds during the run, whose find method reports how many verification
 * and reset emails each account was sent. Each click is followed by idle so work posted to the
 * main looper runs before error fields, snackbar text, toasts or started activities are read. A
 * verified account opens MainActivity and finishes the login screen; unverified accounts, unknown
 * users and wrong passwords stay on it with a snackbar. The material library's R is imported for
 * the snackbar ids, so the app's own ids are written fully qualified.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in, sign up and password reset against the sign-in stand-in's accounts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Builds a fresh activity on each call, so two logins in one test run on separate screens; the
     * inputs and button are fields of LoginActivity filled before the click.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.input_email.setText(email);
        activity.input_password.setText(password);
        activity.btn_login.performClick();
        idle();
        return activity;
    }

    @Test
    public void verifiedAccountOpensMainActivity() {
        LoginActivity activity = login("reader@freebooks.test", "secret123");
        assertNull(activity.email_textInput.getError());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows the login screen finished itself after starting MainActivity, so it is
        // not left on the back stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankAndMalformedInputShowErrorsAndDoNotSignIn() {
        // Blank input sets errors on both text inputs; the email error then changes as soon as the
        // text changes, before any click, so the email is validated as it is typed.
        LoginActivity activity = login("", "");
        assertEquals("Email cannot be blank", activity.email_textInput.getError());
        assertEquals("Password cannot be blank", activity.password_textInput.getError());
        activity.input_email.setText("not-an-email");
        assertEquals("Invalid email id", activity.email_textInput.getError());
        activity.btn_login.performClick();
        idle();
        // The click with a malformed email and blank password starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unverifiedAccountIsOfferedAResendOfTheVerificationEmail() {
        LoginActivity activity = login("newcomer@freebooks.test", "secret123");
        assertEquals("Email address not verified !", snackbarText(activity));
        // Read before the snackbar action so the assert expects exactly one more email, whatever
        // earlier sends made.
        int sent = FirebaseAuth.getInstance().find("newcomer@freebooks.test").verificationEmailsSent;
        // snackbar_action is the material library's id for the snackbar button, which here resends
        // the verification email.
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(sent + 1, FirebaseAuth.getInstance().find("newcomer@freebooks.test").verificationEmailsSent);
        assertEquals("Verification email sent! Please check your inbox", snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownUserAndWrongPasswordShowInvalidCredentials() {
        // Both failures give the same message, so the text does not tell an unknown address from a
        // wrong password.
        assertEquals("Invalid username or password", snackbarText(login("nobody@freebooks.test", "secret123")));
        assertEquals("Invalid username or password", snackbarText(login("reader@freebooks.test", "wrong-one")));
    }

    @Test
    public void linksOpenSignUpAndPasswordReset() {
        // Nothing is typed; each link starts its target at once, and getNextStartedActivity takes
        // them from the shadow's queue in order.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.link_signup.performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.forgot_password.performClick();
        assertEquals(ForgotPassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types into the EditText inside the TextInputLayout with the given id, which must be the
     * app's R id, not one from the material R imported here.
     */
    private static void fill(Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }

    @Test
    public void signUpCreatesTheAccountAndSendsTheVerificationEmail() {
        // A new address gets an account, exactly one verification email and a toast naming it, and
        // the screen then finishes.
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        fill(activity, com.eltezo.freebooks.R.id.email_textInput, "fresh@freebooks.test");
        fill(activity, com.eltezo.freebooks.R.id.password_textInput, "secret123");
        activity.findViewById(com.eltezo.freebooks.R.id.btn_signup).performClick();
        idle();
        assertEquals(1, FirebaseAuth.getInstance().find("fresh@freebooks.test").verificationEmailsSent);
        assertEquals("Account created! Verification email sent to fresh@freebooks.test", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpRefusesBadInputAndAnEmailInUse() {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        Button signup = activity.findViewById(com.eltezo.freebooks.R.id.btn_signup);
        // bad@ fails the email check and the blank password is reported on the same click. An
        // address already registered then fails at account creation, its message goes to a
        // snackbar and the screen stays open.
        fill(activity, com.eltezo.freebooks.R.id.email_textInput, "bad@");
        signup.performClick();
        assertEquals("Invalid email id", activity.email_textInput.getError());
        assertEquals("Password cannot be blank", activity.password_textInput.getError());
        fill(activity, com.eltezo.freebooks.R.id.email_textInput, "reader@freebooks.test");
        fill(activity, com.eltezo.freebooks.R.id.password_textInput, "secret123");
        signup.performClick();
        assertEquals("The email address is already in use by another account.", snackbarText(activity));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void passwordResetSendsTheEmailForAKnownAddressOnly() {
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        Button reset = activity.findViewById(com.eltezo.freebooks.R.id.btn_reset);
        TextInputLayout email = activity.findViewById(com.eltezo.freebooks.R.id.email_textInput);
        // Blank input is refused before any request; an unknown address gives a snackbar with the
        // error message, checked by prefix only, and a known one gets exactly one reset email.
        reset.performClick();
        assertEquals("Email cannot be blank", email.getError());
        fill(activity, com.eltezo.freebooks.R.id.email_textInput, "nobody@freebooks.test");
        reset.performClick();
        assertTrue(snackbarText(activity).startsWith("There is no user record"));
        fill(activity, com.eltezo.freebooks.R.id.email_textInput, "reader@freebooks.test");
        reset.performClick();
        assertEquals("Password reset email sent! Please check your inbox", snackbarText(activity));
        assertEquals(1, FirebaseAuth.getInstance().find("reader@freebooks.test").passwordResetEmailsSent);
    }
}
