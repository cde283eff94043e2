package com.melreto.map.view.other;

import android.app.Dialog;
import android.content.Context;

import com.melreto.map.R;

/**
 * Full-screen splash shown while the app loads its data. It can't be cancelled: back and touches
 * are ignored until the owner dismisses it.
 */
public class SplashDialog extends Dialog {

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        setContentView(R.layout.splash);
        setCancelable(false);
    }
}
