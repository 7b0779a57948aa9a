/*
 * Registers a user by phone in three steps: the send-code link submits the mobile number, the
 * register button submits the received code, and then the same button submits a password once the
 * rules box is ticked. The shared field step decides what each control does, and it only moves
 * forward when the server answers "ok" (1 to 2 from the link, 2 to 3 from the button). Every
 * request goes to the same registration URL with a random n value and step-specific parameters
 * encoded by Uri.Builder. Replies are sorted the same way each time: "@@" means a server message
 * shown in a dialog, "errordade" means a connection failure, and "err" means a generic problem. On
 * final success the JSON reply fills SharedPreferences and UserSession, and the screen moves on to
 * Home.
 */
package com.obtedor.laptez;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.obtedor.laptez.Util.DialogCallback;
import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.MessageDialog;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.RegisterFetchTask;
import com.obtedor.laptez.Util.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the registration form; all its state lives in these fields, which are shared by
 * the click handlers and text watchers set up in initViews and onCreate.
 */
public class Register extends AppCompatActivity {

    Typeface typeface;
    ProgressBar progressBar;
    EditText codeInput, mobileInput, passwordInput, repassInput;
    Button registerButton;
    // 1: enter mobile, 2: verify code, 3: set password
    int step = 1;
    /**
     * Wrappers around the four inputs whose error messages are switched on and off by the watchers
     * and by the validation in the button handlers.
     */
    TextInputLayout mobileLayout, codeLayout, passLayout, repassLayout;

    /**
     * Removes every "@@" marker from a server reply before showing the rest as a plain message
     * dialog. The callback dismisses the dialog only when the reported button index is 1; other
     * values leave it open.
     */
    private void showDialog(String message) {
        String msg = message.replace("@@", "");
        final MessageDialog dialog = new MessageDialog(Register.this, "", msg);
        dialog.setType(MessageDialog.TYPE_MESSAGE);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int which) {
                if (which == 1)
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Looks up the views, so it must run after setContentView. It assigns every field the click
     * handlers in onCreate use. The watchers refer to layout fields assigned further down; that
     * works because they only fire on later text edits.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.pg_loading);

        typeface = FontLoader.getTypeface(this);

        findViewById(R.id.tvreg_showrules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Math.random() * 9e9 is floored to at most 8999999999 and then 1000000000 is
                // added, so r always has ten digits (1000000000 to 9999999999) and the request URL
                // carries a differing n value each time.
                long r = (long) (Math.floor(Math.random() * 9000000000.0D) + 1000000000L);
                new HttpTask(new ResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        // The "@@" check comes first, so a marked reply is never shown as rules
                        // HTML even if it also matches a later case.
                        if (result.contains("@@")) {
                            showDialog(result);

                        } else {
                            if (result.equals("errordade")) {
                                MessageHelper.show(getApplicationContext(), "اتصال به اینترنت را بررسی کنید");
                            } else {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(Register.this);
                                // Any reply that is neither marked nor "errordade" is treated as
                                // the rules text and rendered as HTML.
                                alert.setMessage(Html.fromHtml(result));

                                alert.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int val) {
                                        dialog.dismiss();
                                    }
                                });


                                // show() builds the dialog's views, so the message and button
                                // views can be found and given the app font only after this call.
                                final AppCompatDialog alertDialog = alert.show();
                                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                                // Right alignment suits the right-to-left text the rules are
                                // displayed in.
                                messageText.setGravity(Gravity.RIGHT);
                                messageText.setTypeface(typeface);
                                Button b1 = (Button) alertDialog.findViewById(android.R.id.button1);
                                b1.setTypeface(typeface);
                                Button b2 = (Button) alertDialog.findViewById(android.R.id.button2);
                                b2.setTypeface(typeface);

                            }
                        }

                    }
                }, true, Register.this, "").execute(getString(R.string.url) + "/getRegRules.php?n=" + r);
            }
        });


        codeInput = (EditText) findViewById(R.id.code);
        codeInput.setTypeface(typeface);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any code longer than two characters clears the error, the same length the step-2
                // submit requires before sending.
                if (codeInput.getText().toString().length() > 2) {
                    codeLayout.setErrorEnabled(false);
                }
            }
        });


        mobileInput = (EditText) findViewById(R.id.mobile);
        mobileInput.setTypeface(typeface);

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaching exactly 11 characters clears the error, matching the length the
                // send-code link demands.
                if (mobileInput.getText().toString().length() == 11) {
                    mobileLayout.setErrorEnabled(false);
                }
            }
        });


        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setTypeface(typeface);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the password clears its error; a new error only appears when the
                // register button validates again.
                passLayout.setErrorEnabled(false);
            }
        });

        repassInput = (EditText) findViewById(R.id.repass);
        repassInput.setTypeface(typeface);
        repassInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The retype field is compared with the password on every edit. A mismatch shows
                // an error and keeps focus here. Editing the password field itself does not re-run
                // this comparison.
                repassLayout.setErrorEnabled(false);

                if (!passwordInput.getText().toString().equals(repassInput.getText().toString())) {
                    repassLayout.setErrorEnabled(true);
                    repassLayout.setError(getString(R.string.noeqalpass));
                    repassInput.requestFocus();
                } else {
                    repassLayout.setErrorEnabled(false);
                }

            }
        });

        registerButton = (Button) findViewById(R.id.register);
        registerButton.setTypeface(typeface);


        mobileLayout = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        mobileLayout.setTypeface(typeface);

        codeLayout = (TextInputLayout) findViewById(R.id.input_layout_code);
        codeLayout.setTypeface(typeface);


        passLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        passLayout.setTypeface(typeface);

        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            passLayout.setLayoutDirection(TextView.LAYOUT_DIRECTION_RTL);
        }

        repassLayout = (TextInputLayout) findViewById(R.id.input_layout_repass);
        repassLayout.setTypeface(typeface);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because a window feature request has to come before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_bk);

        initViews();

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In step 1 the button does not send anything; the code request belongs to the
                // separate send-code link.
                if (step == 1) {
                    MessageHelper.show(Register.this, "لطفا شماره همراه را وارد کنید و دکمه ارسال کد را لمس کنید");
                } else if (step == 2) {
                    final String code = codeInput.getText().toString().trim();
                    // A code of two characters or fewer is silently ignored: no request is made
                    // and no message is shown.
                    if (codeInput.length() > 2) {
                        progressBar.setVisibility(View.VISIBLE);

                        long r = (long) (Math.floor(Math.random() * 9000000000.0D) + 1000000000L);
                        // Step 2 sends only the flag and the code, not the mobile number entered
                        // in step 1.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("step2", "true")
                                .appendQueryParameter("code", code);
                        String params = builder.build().getEncodedQuery();

                        new RegisterFetchTask(new ResponseListener() {
                            @Override
                            public void onResponse(String result) {
                                progressBar.setVisibility(View.GONE);

                                // Any reply other than the four handled strings just hides the
                                // progress bar and leaves step at 2, so the user can submit again.
                                if (result.contains("@@")) {
                                    showDialog(result);
                                } else if (result.equals("errordade")) {
                                    MessageHelper.show(getApplicationContext(), "اتصال اینترنت را بررسی کنید");

                                } else if (result.equals("ok")) {
                                    // Step 3 swaps the first section of the form for the password
                                    // section and its info text, then relabels the button for the
                                    // final submit.
                                    step = 3;
                                    findViewById(R.id.ln_reg_step1).setVisibility(View.GONE);
                                    findViewById(R.id.ln_reg_step2).setVisibility(View.VISIBLE);
                                    findViewById(R.id.ln_reg_step2_info).setVisibility(View.VISIBLE);
                                    registerButton.setText("نهایی کردن ثبت نام");

                                } else if (result.equals("err")) {
                                    MessageHelper.show(Register.this, getString(R.string.problem));
                                }


                            }
                        }, false, Register.this, "", params).execute(getString(R.string.url) + "/getRegsiterNew.php?n=" + r);
                    }
                } else if (step == 3) {

                    // Both errors are cleared first, so only the first failing check below shows
                    // an error.
                    passLayout.setErrorEnabled(false);
                    repassLayout.setErrorEnabled(false);

                    // Both passwords need at least four characters, checked in order: password,
                    // then retype, then equality. For example "abc" stops at the first check and
                    // focuses the password field.
                    if (passwordInput.getText().length() < 4) {
                        repassLayout.setErrorEnabled(false);
                        passLayout.setError(getString(R.string.wrong_pass));
                        MessageHelper.show(Register.this, getString(R.string.wrong_pass));
                        passwordInput.requestFocus();
                    } else if (repassInput.getText().length() < 4) {
                        repassLayout.setErrorEnabled(true);
                        repassLayout.setError(getString(R.string.wrong_pass));
                        MessageHelper.show(Register.this, getString(R.string.wrong_pass));
                        repassInput.requestFocus();
                    } else if (!passwordInput.getText().toString().equals(repassInput.getText().toString())) {
                        repassLayout.setErrorEnabled(true);
                        repassLayout.setError(getString(R.string.noeqalpass));
                        MessageHelper.show(Register.this, getString(R.string.noeqalpass));
                        repassInput.requestFocus();
                    } else {
                        // The rules checkbox is only looked at once both passwords pass, so an
                        // unticked box never hides a password error.
                        if (((CheckBox) findViewById(R.id.chkreg_rules)).isChecked()) {
                            progressBar.setVisibility(View.VISIBLE);

                            long r = (long) (Math.floor(Math.random() * 9000000000.0D) + 1000000000L);
                            // The mobile is sent trimmed but the password is sent as typed; both
                            // are percent-encoded by the builder.
                            Uri.Builder builder = new Uri.Builder()
                                    .appendQueryParameter("step3", "true")
                                    .appendQueryParameter("mobile", mobileInput.getText().toString().trim())
                                    .appendQueryParameter("pass", passwordInput.getText().toString());
                            String params = builder.build().getEncodedQuery();

                            new RegisterFetchTask(new ResponseListener() {
                                @Override
                                public void onResponse(String result) {
                                    progressBar.setVisibility(View.GONE);

                                    if (result.contains("@@")) {
                                        showDialog(result);
                                    } else if (result.equals("errordade")) {
                                        MessageHelper.show(getApplicationContext(), "اتصال اینترنت را بررسی کنید");
                                    } else if (result.length() > 10) {

                                        try {
                                            JSONObject jObject = new JSONObject(result);

                                            // The mobile is saved as typed, not trimmed. The id is
                                            // saved under both uid and uid_no_change, and
                                            // optString stores "" for any missing key. commit
                                            // writes synchronously before navigation.
                                            SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString("mobile", mobileInput.getText().toString());
                                            editor.putString("p", jObject.optString("p"));
                                            editor.putString("uid", jObject.optString("id"));
                                            editor.putString("uid_no_change", jObject.optString("id"));
                                            editor.putString("name", jObject.optString("name"));
                                            editor.commit();

                                            // These static session values let other screens act as
                                            // the logged-in user without reading preferences
                                            // again.
                                            UserSession.userId = jObject.optString("id");
                                            UserSession.userPass = jObject.optString("p");
                                            UserSession.userMobile = mobileInput.getText().toString();

                                            MessageHelper.show(Register.this, "عضویت با موفقیت انجام شد");

                                            // Any extras on the launching intent make Home open
                                            // with for set to 5; without extras Home opens
                                            // plainly.
                                            if (getIntent().getExtras() == null) {
                                                Intent intent = new Intent(Register.this, Home.class);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(Register.this, Home.class);
                                                intent.putExtra("for", 5);
                                                startActivity(intent);
                                            }
                                            // finish removes this screen, so Back from Home does
                                            // not return to the registration form.
                                            finish();
                                        } catch (JSONException e) {

                                            // A malformed reply is logged, and the user stays on
                                            // this screen with the progress bar hidden and a
                                            // message.
                                            e.printStackTrace();
                                            MessageHelper.show(Register.this, getString(R.string.problem));

                                        }

                                    } else if (result.equals("err")) {
                                        MessageHelper.show(Register.this, getString(R.string.problem));
                                    }

                                }
                            }, false, Register.this, "", params).execute(getString(R.string.url) + "/getRegsiterNew.php?n=" + r);

                        } else {
                            MessageHelper.show(Register.this, "پذیرفتن قوانین جهت عضویت الزامی میباشد");
                        }
                    }
                }


            }
        });


        findViewById(R.id.tv_reg_sendcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once step has left 1 there is no path back to it in this activity, so the code
                // cannot be requested twice from the same screen.
                if (step != 1) {
                    MessageHelper.show(Register.this, "کد فعال سازی قبلا ارسال شده است");
                } else {
                    final String mobile = mobileInput.getText().toString();
                    // The number must be exactly 11 characters, counted without trimming and
                    // without checking that they are digits.
                    if (mobile.length() != 11) {
                        mobileLayout.setErrorEnabled(true);
                        mobileLayout.setError(getString(R.string.wrong_mobile));
                        MessageHelper.show(Register.this, getString(R.string.wrong_mobile));
                        mobileInput.requestFocus();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);

                        long r = (long) (Math.floor(Math.random() * 9000000000.0D) + 1000000000L);
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("mobile", mobile)
                                .appendQueryParameter("step1", "true");
                        // Step 1 sends the mobile number and the step1 flag through the same
                        // registration URL as the later steps.
                        String params = builder.build().getEncodedQuery();

                        new RegisterFetchTask(new ResponseListener() {
                            @Override
                            public void onResponse(String result) {
                                progressBar.setVisibility(View.GONE);

                                if (result.contains("@@")) {
                                    showDialog(result);

                                } else if (result.equals("errordade")) {
                                    MessageHelper.show(getApplicationContext(), "اتصال اینترنت را بررسی کنید");

                                } else if (result.equals("ok")) {
                                    // Only an "ok" reply unlocks the code step; any other reply
                                    // keeps step at 1 so the link can be tapped again.
                                    step = 2;
                                    MessageHelper.show(Register.this, "کد فعال سازی به شماره همراه شما ارسال شد . لطفا تا زمان دریافت شکیبا باشید");

                                } else if (result.equals("err")) {
                                    MessageHelper.show(Register.this, getString(R.string.problem));
                                }

                            }
                        }, false, Register.this, "", params).execute(getString(R.string.url) + "/getRegsiterNew.php?n=" + r);


                    }
                }
            }
        });

    }

}
