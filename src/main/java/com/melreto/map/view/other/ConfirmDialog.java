/*
 * Shows a full-width two-button confirmation dialog and reports the user's choice to a listener
 * given at construction. The message and button texts, and the confirm color, are set afterwards
 * through chained calls that each return the dialog. Both buttons dismiss the dialog before
 * calling the listener. A back press or a touch outside cancels it and also reports onCancel.
 */
package com.melreto.map.view.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melreto.map.R;

public class ConfirmDialog extends Dialog {

    // Member Variables
    private TextView positive, negative;
    protected TextView content;

    public ConfirmDialog(Context context, @NonNull final OnListener listener) {
        super(context, R.style.TranslucentDialog);

        setContentView(R.layout.confirm_dialog);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        setOwnerActivity((Activity) context);

        // Clearing the decor padding and setting MATCH_PARENT lets the dialog span the whole
        // window width, while its height wraps the layout.
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // find views
        content = findViewById(R.id.content);
        negative = findViewById(R.id.negative);
        positive = findViewById(R.id.positive);

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissing rather than cancelling keeps the cancel listener below from firing,
                // so each click reaches the listener exactly once.
                dismiss();
                listener.onConfirm();
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                listener.onCancel();
            }
        });

        // Only back presses and outside touches, enabled above, arrive here; button clicks go
        // through dismiss and never reach this listener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    /**
     * Takes a string resource id, not a literal, and returns this so setters can be chained before
     * show().
     */
    public ConfirmDialog contentText(final int text) {
        content.setText(text);
        return this;
    }

    public ConfirmDialog positiveText(final int text) {
        positive.setText(text);
        return this;
    }

    /**
     * The argument is a color resource id resolved against the dialog's context, not a raw ARGB
     * value.
     */
    public ConfirmDialog positiveColor(final int color) {
        positive.setTextColor(ContextCompat.getColor(getContext(), color));
        return this;
    }

    public ConfirmDialog negativeText(final int text) {
        negative.setText(text);
        return this;
    }

    public interface OnListener {
        void onConfirm();
        void onCancel();
    }
}
