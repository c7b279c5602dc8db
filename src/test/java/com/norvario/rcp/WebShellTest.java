/*
 * Drives the app's web pages through the same JSON commands a page sends via Elf.webCallApp, then
 * checks what the app did. That means the activity it started and its URL, what it sent back to
 * the page (read by lastCommand), the loading overlay, the stored token and toasts. call is the
 * entry point for every command, and openPage builds on it to return the activity that an OpenPage
 * command started. File choosing and QR scanning are answered through receiveResult, and push
 * clicks through a broadcast, each followed by idling the main looper before asserting.
 */
package com.norvario.rcp;

import static com.norvario.rcp.TestSupport.app;
import static com.norvario.rcp.TestSupport.elf;
import static com.norvario.rcp.TestSupport.lastCommand;
import static com.norvario.rcp.TestSupport.next;
import static com.norvario.rcp.TestSupport.start;
import static com.norvario.rcp.TestSupport.startLoggedIn;
import static com.norvario.rcp.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.norvario.rcp.utils.BundleBuilder;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * J6 web shell, J7 page commands, J11 QR scan, J12 push message.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    /**
     * Pages get "?token=" plus the stored token appended, so with token t7 the library opens as
     * BOOKS + "?token=t7".
     */
    private static final String BOOKS = "https://portal.example/book/ui/phone/index.html";

    /** The page calls Elf.webCallApp, and the app's main thread runs what that asks for. */
    static void call(Activity page, String command) {
        elf(page).webCallApp(command);
        // Without idling, work the app posted to the main thread would not have run when the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity openPage(Activity from, String pageCode) {
        // The page code is pasted in unescaped, so it must hold no quote or backslash.
        call(from, "{\"Command\":\"OpenPage\",\"Args\":{\"PageCode\":\"" + pageCode + "\"}}");
        return next();
    }

    @Test
    public void pageLoadsBehindTheOverlayAndGetsPageBack() throws JSONException {
        // Nothing logs in here, so no token is stored and the URL ends with an empty "token=".
        Intent intent = new Intent(app(), BaseWebActivity.class).putExtras(BundleBuilder.normalPageUrl(BOOKS));
        BaseWebActivity page = Robolectric.buildActivity(BaseWebActivity.class, intent).create().start().postCreate(null).get();
        // The overlay shows until the looper runs the page load, which hides it.
        assertEquals(View.VISIBLE, page.progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, page.progress.getVisibility());
        assertEquals(BOOKS + "?token=", webView(page).getUrl());

        // Back is not taken as leaving the activity; it is handed to the page as a PageBack
        // command.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("PageBack", lastCommand(page).getString("Command"));
    }

    @Test
    public void aChosenFileOrAPhotoGoesToThePage() throws IOException {
        BaseWebActivity home = startLoggedIn("t6", "rcp");
        WebChromeClient chrome = shadowOf(webView(home)).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();

        // chosen::add serves as the ValueCallback, so chosen collects each Uri[] the app delivers.
        chrome.onShowFileChooser(webView(home), chosen::add, null);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // The picked file's URI must reach the callback as the first element.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get(0)[0]);

        // a photo, from a camera that answers with no intent or with an empty one
        photo(home, null);
        photo(home, new Intent());
        photo(openPage(home, "forum"), new Intent());
    }

    /** The camera writes the file that the page's chooser named, and answers as given; the page gets the photo. */
    private static void photo(Activity page, Intent answer) throws IOException {
        List<Uri[]> chosen = new ArrayList<>();
        shadowOf(webView(page)).getWebChromeClient().onShowFileChooser(webView(page), chosen::add, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The chooser wraps the picker under EXTRA_INTENT and offers the camera as the first
        // initial intent, whose EXTRA_OUTPUT is the file the app expects the photo in.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent camera = (Intent) inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Creating the file imitates the camera having written it; that Uri is then expected back.
        new File(photo.getPath()).createNewFile();
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, answer);
        assertEquals(photo, chosen.get(0)[0]);
    }

    @Test
    public void pageCommandsOpenTheirPages() throws IOException {
        BaseWebActivity home = startLoggedIn("t7", "rcp");
        // Each page code maps to its own address with the user's token, forum on the portal host
        // and database on a separate one.
        assertEquals("https://portal.example/forum/ui/phone/index.html?token=t7", webView(openPage(home, "forum")).getUrl());
        assertEquals("https://data.example/?token=t7", webView(openPage(home, "database")).getUrl());
        Activity library = openPage(home, "library");
        assertTrue(library instanceof WebActivity);
        assertEquals(BOOKS + "?token=t7", webView(library).getUrl());

        call(library, "{\"Command\":\"ViewDatabase\",\"Args\":{\"id\":\"d1\",\"originCode\":\"o1\",\"dbName\":\"内科\"}}");
        // The Args object is passed on URL-encoded as the args parameter, so {"id":"b1"} becomes
        // args=%7B%22id%22%3A%22b1%22%7D. Key order and spacing must match exactly, since the
        // whole URL is compared as a string.
        assertEquals("https://data.example/?token=t7&args=" + URLEncoder.encode("{\"id\":\"d1\",\"originCode\":\"o1\",\"dbName\":\"内科\"}", "utf-8"),
                webView(next()).getUrl());
        // Sent from home rather than library, which shows this command works from the home page
        // too.
        call(home, "{\"Command\":\"ViewBookCity\",\"Args\":{\"id\":\"b1\"}}");
        assertEquals(BOOKS + "?token=t7&args=" + URLEncoder.encode("{\"id\":\"b1\"}", "utf-8"), webView(next()).getUrl());

        // An outside address opens in OuterWebActivity, whose close button finishes it.
        call(library, "{\"Command\":\"OpenUrl\",\"Args\":{\"Url\":\"https://www.example.org/a.html\"}}");
        Activity outer = next();
        assertTrue(outer instanceof OuterWebActivity);
        assertEquals("https://www.example.org/a.html", webView(outer).getUrl());
        outer.findViewById(R.id.button_close).performClick();
        assertTrue(outer.isFinishing());
    }

    @Test
    public void returnFinishAndLogOutLeaveThePage() {
        // Each command gets a freshly logged-in home page and forum page, so one command's logout
        // cannot affect the next.
        for (String command : new String[]{"ReturnHomePage", "FinishMe", "LogOut", "tokenInvalid"}) {
            Activity page = openPage(startLoggedIn("t7", "rcp"), "forum");
            call(page, "{\"Command\":\"" + command + "\",\"Args\":{}}");
            assertTrue(command, page.isFinishing());
            boolean loggedOut = command.equals("LogOut") || command.equals("tokenInvalid");
            // Only LogOut and tokenInvalid clear the token stored in rcp_data and start
            // LoginActivity; the other two keep t7 and start nothing.
            assertEquals(command, loggedOut ? "" : "t7", app().getSharedPreferences("rcp_data", 0).getString("token", ""));
            if (loggedOut) {
                assertTrue(command, next() instanceof LoginActivity);
            } else {
                assertNull(command, shadowOf(app()).getNextStartedActivity());
            }
        }
    }

    @Test
    public void loadingCommandsShowAndHideTheOverlay() {
        BaseWebActivity home = startLoggedIn("t7", "rcp");
        WebActivity forum = (WebActivity) openPage(home, "forum");
        // These commands carry no Args, and both the home activity and a WebActivity must handle
        // them.
        call(home, "{\"Command\":\"showLoading\"}");
        call(forum, "{\"Command\":\"showLoading\"}");
        assertEquals(View.VISIBLE, home.progress.getVisibility());
        assertEquals(View.VISIBLE, forum.progress.getVisibility());
        call(home, "{\"Command\":\"dismissLoading\"}");
        call(forum, "{\"Command\":\"dismissLoading\"}");
        assertEquals(View.INVISIBLE, home.progress.getVisibility());
        assertEquals(View.INVISIBLE, forum.progress.getVisibility());
    }

    @Test
    public void scannedCodeGoesToThePage() throws JSONException {
        BaseWebActivity home = startLoggedIn("t11", "rcp");
        scan(home);
        scan(openPage(home, "forum"));
    }

    private static void scan(Activity page) throws JSONException {
        // depth, from and teachingId must come back unchanged beside the code; the scanner copies
        // the caller's extras into its result.
        call(page, "{\"Command\":\"ScanQrCode\",\"Args\":{\"depth\":\"2\",\"from\":\"course\",\"teachingId\":\"T9\"}}");
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        Activity capture = start(request.intent);
        ((EditText) capture.findViewById(android.R.id.edit)).setText("QR-42");
        capture.findViewById(android.R.id.button1).performClick();
        // The scanner's result code and intent are handed to the page explicitly.
        shadowOf(page).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        JSONObject command = lastCommand(page);
        assertEquals("ScanQrCode", command.getString("Command"));
        JSONObject args = command.getJSONObject("Args");
        // "QR-42" is the typed text, returned as QrCode, followed by the three arguments in the
        // order the command sent them.
        assertEquals("QR-42 2 course T9", args.getString("QrCode") + " " + args.getString("depth") + " "
                + args.getString("from") + " " + args.getString("teachingId"));
    }

    @Test
    public void pushClickOpensTheMessageOnTheHomePage() throws JSONException {
        // The test is not logged in, so the home page opens with an empty token, and the message's
        // id and type reach the page renamed as ID and MessageType.
        push("{\"id\":\"m1\",\"type\":\"notice\"}");
        Activity home = next();
        assertEquals("https://portal.example/rcp/ui/phone/index.html?token=", webView(home).getUrl());
        JSONObject command = lastCommand(home);
        assertEquals("OpenPushMessage", command.getString("Command"));
        assertEquals("m1", command.getJSONObject("Args").getString("ID"));
        assertEquals("notice", command.getJSONObject("Args").getString("MessageType"));

        // Content that is not JSON still opens a page, which next() takes, and shows a failure
        // toast.
        push("not json");
        next();
        assertEquals("消息推送失败！", ShadowToast.getTextOfLatestToast());
    }

    /** The push service's broadcast of a clicked notification. */
    private static void push(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        // The broadcast is limited to the app's package and requires MIPUSH_RECEIVE; the receiver
        // turns it into onNotificationMessageClicked.
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
                .putExtra(MiPushMessage.KEY_MESSAGE, message), Manifest.permission.MIPUSH_RECEIVE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
