/*
 * Collects free-text feedback plus an optional contact and posts it to the feedback endpoint. Each
 * edit of the content field updates mContent, the submit button's enabled state and a
 * remaining-characters counter. Submitting takes the layout lock, shows a loading dialog and sends
 * a protobuf message, passed through Native.encode2 and Base64, as the "request" form field. On
 * success the layout closes after the dialog hides. On failure an error is shown and the lock is
 * released for another try.
 */
package com.melreto.map.view.layout.more;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.Loading;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import protoc.server.Protoc;

public class FeedbackLayout extends Layout {

    private TextView mWordsTextView;
    private EditText mContactEditText;
    private ImageButton mSubmitImageButton;

    /**
     * Null until the first edit. Submit stays disabled until then, so onSubmit never sends a null
     * content.
     */
    private String mContent;
    private int mMaxWords;

    private Loading mLoading;

    public FeedbackLayout(Context context) {
        super(context, R.layout.more_feedback);
        init(context);
    }

    private void init(Context context) {
        // Used only for the counter text. Input is not cut at this length, so 205 typed characters
        // shows -5.
        mMaxWords = 200;

        mSubmitImageButton = findViewById(R.id.submit);
        mSubmitImageButton.setEnabled(false);
        mSubmitImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        mWordsTextView = findViewById(R.id.words);
        mWordsTextView.setText(getResources().getString(R.string.real_time_bus_comments_words_format, mMaxWords));

        mContactEditText = findViewById(R.id.contact);

        EditText contentEditText = findViewById(R.id.content);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onContentChanged(editable.toString());
            }
        });
    }

    private void onSubmit() {
        // Proceeds only when lock() returns true. The matching unlock runs at once on failure, or
        // on success after the dialog hides.
        if (lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();

            Protoc.Feedback.Builder builder = Protoc.Feedback.newBuilder();
            // Device tag in the form android:manufacturer,model,release,build id, taken from
            // Build.
            builder.setMobile(String.format("android:%s,%s,%s,%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.ID));
            builder.setContent(mContent);
            builder.setContact(mContactEditText.getText().toString());

            byte[] data = builder.build().toByteArray();
            data = Native.encode2(data);

            // Base64.DEFAULT wraps its output with line breaks, and the form field carries that
            // text as is.
            String request = Base64.encodeToString(data, Base64.DEFAULT);

            Request<byte[]> feedback = NoHttp.createByteArrayRequest(Url.feedback(), RequestMethod.POST);
            feedback.add("request", request);

            Queue.queue().add(0, feedback, new OnResponseListener<byte[]>() {
                @Override
                public void onStart(int i) {

                }

                @Override
                public void onSucceed(int i, Response<byte[]> response) {
                    // Unlocking and leaving wait for the dialog's hide callback. mLoading is
                    // cleared right away because this dialog is finished with.
                    mLoading.hide(getResources().getString(R.string.submit_success), new Loading.OnHideListener() {
                        @Override
                        public void onHide() {
                            unlock();
                            backPressed();
                        }
                    });
                    mLoading = null;
                }

                @Override
                public void onFailed(int i, Response<byte[]> response) {
                    // The lock is released immediately, so the user can edit and submit again.
                    mLoading.hide(getResources().getString(R.string.submit_failed));
                    mLoading = null;
                    unlock();
                }

                @Override
                public void onFinish(int i) {

                }
            });
        }
    }

    /**
     * Example: 12 characters entered enables submit and shows 200 - 12 = 188 remaining.
     */
    private void onContentChanged(String content) {
        mContent = content;
        mSubmitImageButton.setEnabled(mContent.length() > 0);
        mWordsTextView.setText(getResources().getString(R.string.real_time_bus_comments_words_format, mMaxWords - mContent.length()));
    }
}
