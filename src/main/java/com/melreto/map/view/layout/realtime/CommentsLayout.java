/*
 * Collects a rating of zero to five stars, a text comment and an optional contact for one bus
 * line, and posts them to the comments endpoint. Star checkboxes are wired through mStarMap, which
 * maps each view id to its rank. A star click rechecks the boxes so that all up to the chosen rank
 * are checked. Editing the content enables submit and updates a remaining-characters counter.
 * Submitting locks the layout, shows a loading dialog and sends an encoded protobuf message, then
 * closes on success or unlocks on failure.
 */
package com.melreto.map.view.layout.realtime;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.HashMap;

import protoc.server.Protoc;

public class CommentsLayout extends Layout {

    /**
     * View id of each star checkbox mapped to its rank from 1 to 5. It drives both the click
     * wiring and the rechecking.
     */
    private HashMap<Integer, Integer> mStarMap = new HashMap<Integer, Integer>() {{
        put(R.id.star_1, 1);
        put(R.id.star_2, 2);
        put(R.id.star_3, 3);
        put(R.id.star_4, 4);
        put(R.id.star_5, 5);
    }};

    private String mLineName;
    private String mContent;
    private int mMaxWords;
    private int mStar;

    private Loading mLoading;

    private TextView mWordsTextView;
    private EditText mContactEditText;
    private ImageButton mSubmitImageButton;

    public CommentsLayout(Context context, String lineName) {
        super(context, R.layout.real_time_bus_comments);
        init(context, lineName);
    }

    private void init(Context context, String lineName) {
        mLineName = lineName;

        // 0 means no rating. It is sent as is if no star was chosen.
        mStar = 0;

        // Used only for the counter text, which can go below zero for longer input.
        mMaxWords = 200;

        TextView titleTextView = findViewById(R.id.title);

        titleTextView.setText(context.getString(R.string.real_time_bus_comments_format, mLineName));

        // Every id in mStarMap gets a click listener that calls onClickStar.
        star(mStarMap, new OnStarClickListener() {
            @Override
            public void onClick(CheckBox checkBox) {
                onClickStar(checkBox);
            }
        });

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
        // Proceeds only when lock() returns true. Success unlocks after the dialog hides, and
        // failure unlocks at once.
        if (lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();

            Protoc.Comments.Builder builder = Protoc.Comments.newBuilder();
            builder.setLine(mLineName);
            // Sends the current rank from 0 to 5 as chosen by onClickStar.
            builder.setStar(mStar);
            builder.setContent(mContent);
            builder.setContact(mContactEditText.getText().toString());

            byte[] data = builder.build().toByteArray();
            data = Native.encode2(data);

            // Native.encode2 output is Base64 text with line wrapping from Base64.DEFAULT, posted
            // as the "request" field.
            String request = Base64.encodeToString(data, Base64.DEFAULT);

            Request<byte[]> comments = NoHttp.createByteArrayRequest(Url.comments(), RequestMethod.POST);
            comments.add("request", request);

            Queue.queue().add(0, comments, new OnResponseListener<byte[]>() {
                @Override
                public void onStart(int i) {

                }

                @Override
                public void onSucceed(int i, Response<byte[]> response) {
                    // Leaving and unlocking wait for the hide callback, and mLoading is cleared
                    // right away.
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
     * mContent stays null until the first edit, while submit is disabled, so a submit always has
     * text.
     */
    private void onContentChanged(String content) {
        mContent = content;
        mSubmitImageButton.setEnabled(mContent.length() > 0);
        mWordsTextView.setText(getResources().getString(R.string.real_time_bus_comments_words_format, mMaxWords - mContent.length()));
    }

    private void onClickStar(CheckBox checkBox) {
        // Example: with mStar 3, clicking star 2 sets mStar to 2, checks stars 1 and 2, and
        // unchecks 3 to 5. The loop sets every box, so HashMap iteration order does not matter.
        int star = mStarMap.get(checkBox.getId());
        // Clicking the only checked first star clears the rating
        if (star == 1 && mStar == 1) {
            mStar = 0;
            checkBox.setChecked(false);
        } else {
            mStar = star;
            for (Integer id : mStarMap.keySet()) {
                int s = mStarMap.get(id);
                CheckBox cb = findViewById(id);
                cb.setChecked(s <= star);
            }
        }
    }

    /**
     * Every view id in the map must be a CheckBox, since each click casts its view before passing
     * it on.
     */
    private void star(HashMap<Integer, Integer> map, OnStarClickListener listener) {
        for (Integer id : map.keySet()) {
            View view = findViewById(id);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick((CheckBox) v);
                }
            });
        }
    }

    /**
     * Receives the clicked star checkbox from the listeners set up in star().
     */
    interface OnStarClickListener {
        void onClick(CheckBox checkBox);
    }
}
