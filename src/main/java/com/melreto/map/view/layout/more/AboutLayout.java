/*
 * Shows the bundled about.html asset in the layout's web view, loaded once when the layout is
 * built.
 */
package com.melreto.map.view.layout.more;

import android.content.Context;
import android.webkit.WebView;

import com.melreto.map.R;
import com.melreto.map.view.layout.Layout;

public class AboutLayout extends Layout {

    public AboutLayout(Context context) {
        super(context, R.layout.more_about);
        init(context);
    }

    private void init(Context context) {
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/about.html");
    }
}
