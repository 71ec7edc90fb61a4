/*
 * Fills LoginActivity's annotated view fields by looking up each id under a root view, and clears
 * them in unbind. The one-argument constructor takes the activity window's decor view as that
 * root. findRequiredViewAsType fails with an exception naming the field when a view is missing or
 * of another type.
 */
package com.eltezo.freebooks;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Assigns the fields directly, so they must stay non-private in LoginActivity.
    target.link_signup = Utils.findRequiredViewAsType(source, R.id.link_signup, "field 'link_signup'", TextView.class);
    target.forgot_password = Utils.findRequiredViewAsType(source, R.id.forgot_password, "field 'forgot_password'", TextView.class);
    target.btn_login = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btn_login'", Button.class);
    target.email_textInput = Utils.findRequiredViewAsType(source, R.id.email_textInput, "field 'email_textInput'", TextInputLayout.class);
    target.password_textInput = Utils.findRequiredViewAsType(source, R.id.password_textInput, "field 'password_textInput'", TextInputLayout.class);
    target.input_email = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'input_email'", EditText.class);
    target.input_password = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'input_password'", EditText.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // unbind works once: it nulls target first, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.link_signup = null;
    target.forgot_password = null;
    target.btn_login = null;
    target.email_textInput = null;
    target.password_textInput = null;
    target.input_email = null;
    target.input_password = null;
  }
}
