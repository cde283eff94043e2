/*
 * Wraps an EditText and its clear button, both found in a given layout, and turns edits into
 * Watcher calls. Pressing the keyboard's search action with non-empty text hides the keyboard and
 * then calls onSearch. An edit that leaves the field empty hides the clear button and calls
 * onClear. Non-empty text shows the button and calls onTextChanged only when the text differs from
 * the last reported word, which mText remembers.
 */
package com.melreto.map.view.other;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melreto.map.R;

public class InputWrapper {

    // Interface
    public interface Watcher {
        void onSearch(final String word);
        void onClear();
        void onTextChanged(final String word);
    }

    // Member Variables
    private EditText mEditText;
    private ImageButton mClearButton;
    private Watcher mWatcher;
    /**
     * Last text reported to the watcher; it starts empty and is reset to empty whenever the field
     * is cleared.
     */
    private String mText;

    public InputWrapper(@NonNull View layout, @NonNull Watcher watcher) {
        mWatcher = watcher;

        mEditText = layout.findViewById(R.id.input_text);
        mClearButton = layout.findViewById(R.id.input_clear);

        mText = "";

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The click does not call the watcher itself; the empty text passes through the
                // text watcher, which hides the button and reports onClear.
                mEditText.setText("");
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(@NonNull final TextView v, int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String word = mEditText.getText().toString();
                    // A search with empty text does nothing: the keyboard stays open and no search
                    // is reported.
                    if (!word.isEmpty()) {
                        InputMethodManager inputMethodManager = ((InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                        if (inputMethodManager != null && inputMethodManager.isActive()) {
                            // The keyboard is hidden before onSearch runs, so results aren't shown
                            // behind it.
                            inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        mWatcher.onSearch(word);
                    }
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search.
                return false;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                InputWrapper.this.afterTextChanged(s.toString());
            }
        });
    }

    private void afterTextChanged(final String word) {
        if (word.isEmpty()) {
            // Resetting to empty means that retyping the same word after clearing is reported
            // again.
            mText = word;
            mClearButton.setVisibility(View.INVISIBLE);
            mWatcher.onClear();
        } else {
            mClearButton.setVisibility(View.VISIBLE);

            // Skips a report when the text is unchanged. Typing "ab", deleting to "a" and retyping
            // "ab" gives three reports, while setting "ab" again over "ab" gives none.
            if (mText.compareTo(word) != 0) {
                mText = word;
                mWatcher.onTextChanged(word);
            }
        }
    }
}
