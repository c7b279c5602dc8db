/*
 * Checks the in-app update flow against the services server in stubs. Before each test, a random
 * 300000-byte APK is written into WWW under the name that stubs/services.properties gives, and a
 * real UpdateService is bound to the app. Two tests reach the update check from different screens,
 * and downloadAndInstall then accepts the dialog and checks the install intent, the downloaded
 * bytes and the progress notification. The third test makes the app report version 1.1 and expects
 * no dialog.
 */
package com.norvario.rcp;

import static com.norvario.rcp.TestSupport.WWW;
import static com.norvario.rcp.TestSupport.app;
import static com.norvario.rcp.TestSupport.startLoggedIn;
import static com.norvario.rcp.TestSupport.waitFor;
import static com.norvario.rcp.TestSupport.waitForAnswer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norvario.rcp.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

/**
 * J5 update check: the services stand-in announces another version and serves its APK.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The content is random, so the byte comparison in downloadAndInstall shows that the installed
     * file is exactly this download.
     */
    private final byte[] apk = new byte[300000];
    private UpdateService service;

    @Before
    public void serveTheApk() throws IOException {
        Properties settings = new Properties();
        try (FileReader in = new FileReader("stubs/services.properties")) {
            settings.load(in);
        }
        new Random().nextBytes(apk);
        WWW.mkdirs();
        // The file name comes from the same apk property that ServicesServer puts into the
        // download path it announces, so the app's download finds this file.
        Files.write(new File(WWW, settings.getProperty("apk")).toPath(), apk);
        // as Android would: the started UpdateService answers the app's bindService
        service = Robolectric.buildService(UpdateService.class).create().get();
        // Without this, Robolectric's bindService would not connect the app to the service, so the
        // created service's own binder is registered for that component.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpdateService.class), service.onBind(null));
    }

    @Test
    public void updateFromTheLoginScreen() throws IOException {
        LoginTest.loginScreen();
        downloadAndInstall();
    }

    @Test
    public void updateFromTheHomePageThatTheSplashOpens() throws IOException {
        startLoggedIn("t-update", "rcp");
        downloadAndInstall();
    }

    @Test
    public void noDialogForTheServedVersion() {
        // The app reads its own version from this package info, so it now believes it already runs
        // 1.1.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1";
        LoginTest.loginScreen();
        // This waits for the version answer first, so the null check cannot pass just because the
        // answer has not arrived yet.
        waitForAnswer("serviceResult");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void downloadAndInstall() throws IOException {
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本是否要更新?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // The download runs off the main thread, so the test polls until the install screen is
        // started.
        waitFor("the install screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        File target = new File(app().getExternalCacheDir(), "apk/数字住培.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(target), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        assertEquals("100%", progress());
    }

    /** Notification 1 as the service posted it. */
    private String progress() {
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
