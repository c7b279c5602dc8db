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
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        assertTrue(logged(null, "registerPush com.norvario.rcp"));
        assertTrue(shows(splash).contains("video android.resource://com.norvario.rcp/2131165189"));

        Activity guide = endSplash(splash);
        assertTrue(shows(guide).startsWith("GuideActivity: 欢迎使用数字住培 | 开始使用"));

        guide.findViewById(R.id.btn_start).performClick();
        Activity login = next();
        assertTrue(shows(login).contains("[账号] | [密码] | 登录"));
    }

    @Test
    public void guideOnlyOnTheFirstStart() {
        Activity guide = endSplash(launch());
        guide.findViewById(R.id.btn_start).performClick();
        assertFalse(app().getSharedPreferences("rcp_data", 0).getBoolean(SplashScreen.IS_FIRST_LAUNCH, true));
        assertTrue(next() instanceof LoginActivity);

        assertTrue(endSplash(launch()) instanceof LoginActivity);
    }

    @Test
    public void startWithATokenOpensThePortalAndCountsTheLogin() {
        String token = UUID.randomUUID().toString();
        BaseWebActivity home = startLoggedIn(token, "rcp");
        assertEquals("https://portal.example/rcp/ui/phone/index.html?token=" + token, webView(home).getUrl());
        waitForAnswer("{\"token\":\"" + token + "\",\"count\":1}");
    }

    @Test
    public void startIn360OpensThe360PageWithoutCount() {
        BaseWebActivity home = startLoggedIn("t360", "360");
        assertEquals("https://partner.example/phone/360.html?token=t360", webView(home).getUrl());
        waitForAnswer("serviceResult");
        assertFalse(logged("HttpUtils", "portal.example"));
    }
}
