/*
 * Disclaimer dialog whose two buttons both close it and report through OnClick whether the user
 * asked not to see it again. The back key is ignored, so one of the buttons must be pressed to
 * leave.
 */
package com.melreto.map;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 免责申明的对话框
 */
public class DisclaimerDialog extends Dialog {
    /**
     * 点击免责申明之后的回调函数
     */
    public interface OnClick {
        void onClick(boolean do_not_show_again);
    }

    private DisclaimerDialog.OnClick click = null;

    public DisclaimerDialog(Context context, DisclaimerDialog.OnClick click) {
        super(context, R.style.CommDialog);

        this.click = click;

        setContentView(R.layout.disclaimer_dialog);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs; this button passes false and
                // the other passes true.
                DisclaimerDialog.this.dismiss();

                DisclaimerDialog.this.click.onClick(false);
            }
        });
        findViewById(R.id.btn_do_not_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisclaimerDialog.this.dismiss();

                DisclaimerDialog.this.click.onClick(true); }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
