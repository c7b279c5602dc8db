package com.norvario.rcp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvario.rcp.utils.BaseJavaScriptInterface;
import com.norvario.rcp.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests do in the place of the device: the launcher, the system that starts the activities the app
 * asks for, the wait for the app's background work. Files that the services stand-in serves go to WWW.
 */
final class TestSupport {

    static final File WWW = new File(System.getProperty("www"));

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity, as a device's launcher would. */
    static SplashScreen launch() {
        return (SplashScreen) start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The app's start with a saved login in the category, up to the page that the splash opens. */
    static BaseWebActivity startLoggedIn(String token, String classifyFlag) {
        app().getSharedPreferences("rcp_data", 0).edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false)
                .putString("token", token).putString(SPUtil.CLASSIFY_FLAG, classifyFlag).commit();
        return (BaseWebActivity) endSplash(launch());
    }

    /** Ends the splash video, and starts the screen that the splash asks for. */
    static Activity endSplash(SplashScreen splash) {
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        return next();
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the app asked for last. */
    static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return start(intent);
    }

    /** Runs the main thread's work until the condition holds, while the app's threads go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a line logged under the tag holds the text. */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((tag == null || tag.equals(item.tag)) && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the services stand-in has answered the app's request that holds the text. */
    static void waitForAnswer(String text) {
        waitFor("an answer with " + text, () -> logged("HttpUtils", text));
    }

    static XWalkView webView(Activity activity) {
        return (XWalkView) activity.findViewById(R.id.baseWebView);
    }

    /** The bridge object that the page calls as "Elf". */
    static BaseJavaScriptInterface elf(Activity activity) {
        return (BaseJavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("Elf");
    }

    /** The last script that the app ran in the page. */
    static String lastScript(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The command that the app sent last to the page by Elf.appCallWeb. */
    static JSONObject lastCommand(Activity activity) throws JSONException {
        String script = lastScript(activity);
        String argument = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        return new JSONObject((String) new JSONTokener(argument).nextValue());
    }

    /** What a screen shows: the texts, hints and buttons in sight, and the page of a web view. */
    static String shows(Activity activity) {
        List<String> parts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), parts);
        String line = activity.getClass().getSimpleName() + ": " + String.join(" | ", parts);
        System.out.println(line);
        return line;
    }

    private static void collect(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof XWalkView) {
            parts.add("page " + ((XWalkView) view).getUrl());
        } else if (view instanceof VideoView) {
            parts.add("video " + shadowOf((VideoView) view).getVideoURIString());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            parts.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }
}
