package com.mg.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Pantalla del launcher: la web de los juegos, con el puente MGNative. */
public class MainActivity extends Activity {

    public static final String APP_VERSION = "1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new MgNative(this, web), "MGNative");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }
}
