// Stand-in for Capacitor's BridgeWebViewClient (Capacitor's Android core is not served here): a plain WebViewClient tied to the Bridge.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
