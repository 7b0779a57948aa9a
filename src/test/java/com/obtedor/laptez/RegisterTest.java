/*
 * Walks Register through its three steps: sending the mobile, confirming the code, and setting the
 * password while accepting the rules. It also checks the local validation that stops a request
 * from going out, and the rules dialog. The page function answers "ok" to step 1 and to code 4321,
 * and answers a user record to step 3. The activity is started with fromCart, so a finished
 * sign-up returns to Home for the cart.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    Backend backend;
    Register register;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // The checks run in this order. Any request that matches none of them, such as a wrong
        // code, gets "err".
        backend.pages.put("getRegsiterNew.php", r -> r.contains("step1") ? "ok" : r.contains("code=4321") ? "ok"
                : r.contains("step3") ? "{\"id\":\"77\",\"p\":\"secret\",\"name\":\"کاربر\"}" : "err");
        Intent fromCart = new Intent(RuntimeEnvironment.getApplication(), Register.class).putExtra("fromCart", true);
        register = Robolectric.buildActivity(Register.class, fromCart).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private void type(int field, String text) {
        ((EditText) register.findViewById(field)).setText(text);
    }

    private String error(int layout) {
        CharSequence error = ((TextInputLayout) register.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signsUpThroughTheThreeStepsAndReturnsToTheCart() {
        type(R.id.mobile, "09121234567");
        register.findViewById(R.id.tv_reg_sendcode).performClick();
        // register.step moving to 2 is the sign that the code request was answered.
        Backend.waitFor(() -> register.step == 2);
        register.findViewById(R.id.tv_reg_sendcode).performClick();
        // After step 1, a second send-code click only toasts that the code was already sent.
        assertEquals("کد فعال سازی قبلا ارسال شده است", ShadowToast.getTextOfLatestToast());

        type(R.id.code, "4321");
        register.registerButton.performClick();
        // Code 4321 is accepted, which moves the form to step 3.
        Backend.waitFor(() -> register.step == 3);
        assertEquals(View.VISIBLE, register.findViewById(R.id.ln_reg_step2).getVisibility());

        type(R.id.password, "abcd");
        type(R.id.repass, "abcd");
        ((CheckBox) register.findViewById(R.id.chkreg_rules)).setChecked(true);
        register.registerButton.performClick();
        // The activity finishing means the step 3 answer was stored and Home was started.
        Backend.waitFor(register::isFinishing);

        assertEquals("77", register.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("uid", ""));
        // The user record's "p" value ends up in UserSession.userPass, and its "id" ends up as the
        // saved uid.
        assertEquals("secret", UserSession.userPass);
        Intent home = shadowOf(register).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Because the activity was started with fromCart, Home gets for=5.
        assertEquals(5, home.getIntExtra("for", 0));
        // Requests 0 and 1 are the mobile and code steps. The third request carries the mobile
        // again along with the chosen password.
        assertTrue(backend.requests.get(2).endsWith("step3=true&mobile=09121234567&pass=abcd"));
    }

    @Test
    public void aMobileOfOtherThanElevenDigitsIsRefusedBeforeAnyRequest() {
        // This mobile has ten digits, one short of the eleven that are required.
        type(R.id.mobile, "0912123456");
        register.findViewById(R.id.tv_reg_sendcode).performClick();
        assertEquals(register.getString(R.string.wrong_mobile), error(R.id.input_layout_mobile));
        assertEquals(1, register.step);
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void thePasswordChecksRunInTheirOrder() {
        // The step is set directly to 3, so the password checks run without going through the
        // first two steps.
        register.step = 3;
        // The cases are: a password that is too short, a repeat that is too short, a mismatch, and
        // a valid pair with the rules box left unchecked.
        String[][] cases = {{"abc", "abcd"}, {"abcd", "abc"}, {"abcd", "abce"}, {"abcd", "abcd"}};
        String[] toasts = {register.getString(R.string.wrong_pass), register.getString(R.string.wrong_pass),
                register.getString(R.string.noeqalpass), "پذیرفتن قوانین جهت عضویت الزامی میباشد"};
        int[] flagged = {R.id.input_layout_pass, R.id.input_layout_repass, R.id.input_layout_repass};
        for (int i = 0; i < cases.length; i++) {
            type(R.id.password, cases[i][0]);
            type(R.id.repass, cases[i][1]);
            register.registerButton.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Only the first three cases mark a field. The rules case only toasts, so flagged has
            // three entries for four cases.
            if (i < flagged.length) assertEquals(toasts[i], error(flagged[i]));
        }
        // None of the four failed checks may reach the backend.
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void theRulesShowInADialog() {
        backend.on("getRegRules.php", "<b>قوانین</b> عضویت");
        register.findViewById(R.id.tvreg_showrules).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // An HTML answer opens an AlertDialog with its tags rendered away, so only the text
        // remains.
        assertEquals("قوانین عضویت", message.getText().toString());
    }

    @Test
    public void aServerMessageShowsWithoutItsMarkers() {
        // A text wrapped in @@ is treated as a server message rather than as rules.
        backend.on("getRegRules.php", "@@ثبت نام موقتا بسته است@@");
        register.findViewById(R.id.tvreg_showrules).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.obtedor.laptez.Util.MessageDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_message);
        // The dialog shows the text with the @@ markers stripped.
        assertEquals("ثبت نام موقتا بسته است", message.getText().toString());
    }
}
