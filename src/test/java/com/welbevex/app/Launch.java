/*
 * Builds MainActivity in Robolectric from the package's own launcher intent and runs it through
 * setup. It then reads the WebView's shadow to report four things: the URL the activity loaded,
 * which class sits behind the WelbeVexAppBridge name, whether a download listener was attached,
 * and which web client is installed.
 */
package com.welbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in its host, Robolectric, and prints what came out (README's start command; not a test). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbevex.app");
        // setup() carries the activity through create, start and resume, so everything onCreate
        // wires onto the WebView is in place before it is inspected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // This assumes the activity's content view is the WebView itself, so it is the first and
        // only child of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        Object bridge = shadow.getJavascriptInterface("WelbeVexAppBridge");
        System.out.println("loaded URL: " + shadow.getLastLoadedUrl());
        // A name that was never registered gives null here, and it prints as "none" instead of
        // throwing.
        System.out.println("JavaScript interface: WelbeVexAppBridge -> " + (bridge == null ? "none" : bridge.getClass().getName()));
        System.out.println("download listener: " + (shadow.getDownloadListener() != null ? "set" : "missing"));
        System.out.println("web client: " + shadow.getWebViewClient().getClass().getName());
    }
}
