/*
 * Robolectric tests of the app's start: the splash video, the guide on the first launch only, and
 * the page that the splash opens for a saved login in each category, together with the requests
 * that start sends.
 */
package com.norvario.rcp;

import static com.norvario.rcp.TestSupport.app;
import static com.norvario.rcp.TestSupport.endSplash;
import static com.norvario.rcp.TestSupport.launch;
import static com.norvario.rcp.TestSupport.logged;
import static com.norvario.rcp.TestSupport.next;
import static com.norvario.rcp.TestSupport.shows;
import static com.norvario.rcp.TestSupport.startLoggedIn;
import static com.norvario.rcp.TestSupport.waitForAnswer;
import static com.norvario.rcp.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * J1 app start and J2 first-launch guide. The README's start command runs firstStart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStart() {
        SplashScreen splash = launch();
        // Launching registers for push with the app's package name and plays the splash video from
        // the raw resource.
        assertTrue(logged(null, "registerPush com.norvario.rcp"));
        assertTrue(shows(splash).contains("video android.resource://com.norvario.rcp/" + R.raw.splash));

        Activity guide = endSplash(splash);
        assertTrue(shows(guide).startsWith("GuideActivity: 欢迎使用数字住培 | 开始使用"));

        guide.findViewById(R.id.btn_start).performClick();
        Activity login = next();
        // Empty fields show their hints in brackets, so this confirms that the account and
        // password fields are in sight.
        assertTrue(shows(login).contains("[账号] | [密码] | 登录"));
    }

    @Test
    public void guideOnlyOnTheFirstStart() {
        Activity guide = endSplash(launch());
        guide.findViewById(R.id.btn_start).performClick();
        // The flag defaults to true when missing, so false here means the guide wrote it.
        assertFalse(app().getSharedPreferences("rcp_data", 0).getBoolean(SplashScreen.IS_FIRST_LAUNCH, true));
        assertTrue(next() instanceof LoginActivity);

        // a tap on the video, then its end: one screen opens
        SplashScreen splash = launch();
        View video = splash.findViewById(R.id.video);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(endSplash(splash) instanceof LoginActivity);
        // getNextStartedActivity removes what it returns, so null here means endSplash took the
        // only screen that was started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void startWithATokenOpensThePortalAndCountsTheLogin() {
        // A random token makes the login-count request and the page URL unique to this run.
        String token = UUID.randomUUID().toString();
        BaseWebActivity home = startLoggedIn(token, "rcp");
        assertEquals("https://portal.example/rcp/ui/phone/index.html?token=" + token, webView(home).getUrl());
        // The start reports the login to the services with the token and a count of 1.
        waitForAnswer("{\"token\":\"" + token + "\",\"count\":1}");
        assertFalse(logged("url---", token));
    }

    @Test
    public void startIn360OpensThe360PageWithoutCount() {
        BaseWebActivity home = startLoggedIn("t360", "360");
        assertEquals("https://partner.example/phone/360.html?token=t360", webView(home).getUrl());
        // Waiting for an answer first makes the check below run after the start's requests have
        // been made, so it cannot pass just because nothing was sent yet.
        waitForAnswer("serviceResult");
        assertFalse(logged("HttpUtils", "portal.example"));
    }
}
