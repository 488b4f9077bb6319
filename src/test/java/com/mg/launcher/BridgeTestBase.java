package com.mg.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity and calls its MGNative bridge as the page would, recording what the page gets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestBase.RecordingWebView.class)
public abstract class BridgeTestBase {
    static final List<String> PAGE = new CopyOnWriteArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            PAGE.add(script);
        }
    }

    protected MainActivity activity;
    protected WebView web;
    protected MgNative bridge;

    @Before
    public void startLauncher() {
        PAGE.clear();
        ShadowEnvironment.addExternalDir("sdcard"); // a device's shared storage
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MgNative) shadowOf(web).getJavascriptInterface("MGNative");
    }

    private static String prefix(String type) {
        return "window.MGNativeEvent && window.MGNativeEvent(\"" + type + "\",";
    }

    private static JSONObject data(String js, String type) throws Exception {
        return new JSONObject(js.substring(prefix(type).length(), js.length() - 2));
    }

    /** Runs what the workers posted to the main looper and gives them a moment; fails past the deadline. */
    protected static void idleStep(long deadline, String waitingFor) throws Exception {
        if (System.currentTimeMillis() > deadline) fail("no " + waitingFor + " came; the page got " + PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    /** Idles the main looper until the page gets an event of this type; takes it and returns its data. */
    protected JSONObject await(String type) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idleStep(end, "'" + type + "' event");
            for (String js : PAGE) {
                if (js.startsWith(prefix(type))) {
                    PAGE.remove(js);
                    return data(js, type);
                }
            }
        }
    }

    /** The data of every event of this type the page got so far, in order. */
    protected static List<JSONObject> events(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String js : PAGE) {
            if (js.startsWith(prefix(type))) {
                found.add(data(js, type));
            }
        }
        return found;
    }
}
