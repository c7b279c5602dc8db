/*
 * Robolectric tests of the login screen. Each test starts the app as a returning user with no
 * token, so the splash ends on LoginActivity; it then fills the account and password fields and
 * taps sign in. The checks cover the saved token and category, the web page opened for each
 * category, the validation and server-error toasts, the find-password link and the back key.
 */
package com.norvario.rcp;

import static com.norvario.rcp.TestSupport.app;
import static com.norvario.rcp.TestSupport.endSplash;
import static com.norvario.rcp.TestSupport.launch;
import static com.norvario.rcp.TestSupport.logged;
import static com.norvario.rcp.TestSupport.next;
import static com.norvario.rcp.TestSupport.waitFor;
import static com.norvario.rcp.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.norvario.rcp.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J3 login and J4 find password, on the login screen that the app's start opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The app's start after the guide, with no saved login. */
    static LoginActivity loginScreen() {
        // commit, unlike apply, writes the flag before launch reads it, so the splash skips the
        // guide.
        app().getSharedPreferences("rcp_data", 0).edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false).commit();
        return (LoginActivity) endSplash(launch());
    }

    private static void signIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }

    private static Activity home() {
        // Sign-in is answered asynchronously, so the test runs main-thread work until the app has
        // asked for the next activity.
        waitFor("the home page", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    private static String token() {
        // An empty string means no login has been saved.
        return app().getSharedPreferences("rcp_data", 0).getString("token", "");
    }

    @Test
    public void loginOpensTheRcpPage() {
        LoginActivity login = loginScreen();
        signIn(login, "doctor01", "rcp123456");
        Activity home = home();

        assertFalse(token().isEmpty());
        // The rcp page is opened with the saved token as its query parameter.
        assertEquals("https://web.example/rcp/ui/phone/index.html?token=" + token(), webView(home).getUrl());
        // After login, a push alias is logged under some tag.
        assertTrue(logged(null, "setAlias 7d2f3c1e-0b6a-4e55-9a41-2f6c8e1d5a01"));
        assertEquals("rcp", SPUtil.getInstance(app()).getString(SPUtil.CLASSIFY_FLAG, null));
        // A successful login finishes the login screen, so it is not left behind the home page.
        assertTrue(login.isFinishing());
    }

    @Test
    public void the360RadioSwapsTheNotesAndOpensThe360Page() {
        LoginActivity login = loginScreen();
        // Choosing 360 hides the find-password link and the rcp notes, and shows the 360 notes.
        login.findViewById(R.id.rb_classify_360).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.tv_find_pwd).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_note_rcp).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_note_360).getVisibility());

        signIn(login, "doctor01", "rcp123456");
        Activity home = home();
        assertEquals("https://partner.example/phone/360.html?token=" + token(), webView(home).getUrl());
        assertEquals("360", SPUtil.getInstance(app()).getString(SPUtil.CLASSIFY_FLAG, null));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordStayOnTheLoginScreen() {
        LoginActivity login = loginScreen();
        // An account made only of spaces counts as empty.
        signIn(login, "  ", "rcp123456");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        signIn(login, "doctor01", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        signIn(login, "doctor01", "wrong");
        // The server rejects the wrong password, and the test waits until its error text appears
        // as a toast.
        waitFor("the server's error", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // A failed login saves no token.
        assertEquals("", token());
    }

    @Test
    public void findPasswordLinkOpensTheFindPasswordPage() {
        loginScreen().findViewById(R.id.tv_find_pwd).performClick();
        assertEquals("https://web.example/rcp/ui/phone/index.html?op=findpassword", webView(next()).getUrl());
    }

    @Test
    public void backKeyGoesToTheHomeScreen() {
        loginScreen().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back sends the user to the launcher's home screen rather than closing the app's screens.
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
