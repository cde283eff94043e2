/*
 * Search panel for transit lines. Each text change cancels the pending request and sends a prompt
 * request tagged with a fresh counter value, and the panel lists the decoded names only if the
 * response carries the latest tag. An explicit search shows a Loading dialog while it runs.
 * Tapping a result or history row fetches the line's detail, records it in history and opens an
 * InfoLayout. Explicit searches, detail fetches and history clearing all hold lock() until they
 * finish. mRequest is the one request slot that typing, searching and pausing all replace or
 * cancel.
 */
package com.melreto.map.view.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.Local;
import com.melreto.map.data.line.Detail;
import com.melreto.map.data.line.Fetch;
import com.melreto.map.data.line.History;
import com.melreto.map.data.line.Type;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.tool.Reader;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.other.ConfirmDialog;
import com.melreto.map.view.other.InputWrapper;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

@SuppressLint("ViewConstructor")
public class LineQuery extends Layout {
    private MapLayout mMapLayout;

    /**
     * Holds the pending prompt or search request; onTextChanged, onSearch and onPause cancel it
     * before replacing or dropping it, and each request's onFinish sets it back to null.
     */
    private Request<String> mRequest;

    private History mHistory;

    /**
     * Starts as an empty array rather than null, so the result adapter's count and lookups work
     * before any response has arrived.
     */
    private String[] mSearchResults = new String[0];

    private ListView mSearchListView;

    private ScrollView mContentScrollView;

    private View mHintView;

    private TextView mHintTextView;

    private View mClearHistoryView;

    private Loading mLoading;

    /**
     * Tag of the newest prompt request. It goes up on each text change and is reset to 0 by
     * onClear. For example, typing three characters sends tags 1, 2 and 3; clearing the input then
     * sets it to 0, so a late response tagged 3 no longer matches and cannot replace the history
     * list.
     */
    private int mLinePrompt;

    private TextView mTitleTextView;

    public LineQuery(Context context, Local local, MapLayout mapLayout) {
        super(context, R.layout.main_line_query);

        init(local, mapLayout);
    }

    /**
     * Shows mSearchResults under the "search result" title. The clear-history control is hidden in
     * both branches, and an empty array shows the no-result hint instead of the list.
     */
    private void listResult() {
        mClearHistoryView.setVisibility(GONE);
        mTitleTextView.setText(getResources().getText(R.string.search_result));

        if (mSearchResults.length > 0) {
            mTitleTextView.setVisibility(VISIBLE);
            mSearchListView.setVisibility(VISIBLE);
            mHintView.setVisibility(GONE);

            // The adapter reads mSearchResults each time it binds, and onSearchCompleted swaps the
            // array and then calls this method again, so the list never indexes into an array it
            // was not built for.
            mSearchListView.setAdapter(new ListAdapter(getContext(), R.layout.line_query_search_item, new ListAdapter.Adapter() {
                @Override
                public int getCount() {
                    return mSearchResults.length;
                }

                @Override
                public void updateView(int position, View view) {
                    TextView nameTextView = view.findViewById(R.id.name);

                    nameTextView.setText(mSearchResults[position]);
                }

                @Override
                public void onClick(int position) {
                    // The tapped name goes to onInfoSearch, which takes the lock itself, so a
                    // second tap while a fetch runs is ignored.
                    onInfoSearch(mSearchResults[position]);
                }
            }));
        } else {
            mTitleTextView.setVisibility(GONE);
            mSearchListView.setVisibility(GONE);
            mHintTextView.setText(getResources().getText(R.string.no_search_result));
            mHintView.setVisibility(VISIBLE);
        }
    }

    private void listHistory() {
        // Lists saved lines when there are any, otherwise shows the no-history hint. The
        // clear-history control is visible only when the list is non-empty.
        if (mHistory.lines.lines.size() > 0) {
            mTitleTextView.setText(getResources().getText(R.string.search_history));
            mTitleTextView.setVisibility(VISIBLE);
            mSearchListView.setVisibility(VISIBLE);
            mHintView.setVisibility(GONE);
            mClearHistoryView.setVisibility(VISIBLE);

            mSearchListView.setAdapter(new ListAdapter(getContext(), R.layout.line_query_search_history_item, new ListAdapter.Adapter() {
                @Override
                public int getCount() {
                    return mHistory.lines.lines.size();
                }

                @Override
                public void updateView(int position, View view) {
                    History.Line line = mHistory.lines.lines.get(position);

                    TextView nameTextView = view.findViewById(R.id.name);
                    ImageView flagImageView = view.findViewById(R.id.flag);

                    nameTextView.setText(line.name);

                    // Metro and Ferry get their own flag, and every other line type falls back to
                    // the bus flag.
                    if (line.type == Type.LineType.Metro) {
                        flagImageView.setImageResource(R.drawable.svg_bus_flag_metro);
                    } else if (line.type == Type.LineType.Ferry) {
                        flagImageView.setImageResource(R.drawable.svg_bus_flag_ferry);
                    } else {
                        flagImageView.setImageResource(R.drawable.svg_bus_flag_bus);
                    }
                }

                @Override
                public void onClick(int position) {
                    onInfoSearch(mHistory.lines.lines.get(position).name);
                }
            }));
            // Scrolls back to the top when switching to history, so the list is not left showing a
            // position from the longer result list.
            if (mContentScrollView.getScrollY() > 0) {
                mContentScrollView.smoothScrollTo(0, 0);
            }
        } else {
            mClearHistoryView.setVisibility(GONE);
            mHintTextView.setText(getResources().getText(R.string.no_search_history));

            mTitleTextView.setVisibility(GONE);
            mSearchListView.setVisibility(GONE);
            mHintView.setVisibility(VISIBLE);
        }
    }

    /**
     * Re-binds whichever adapter is current, results or history. It is called after a history
     * insert so that a visible history list shows the new entry, and it also scrolls the content
     * back to the top.
     */
    private void refresh() {
        android.widget.ListAdapter adapter = mSearchListView.getAdapter();

        if (adapter != null && adapter instanceof ListAdapter) {
            ((ListAdapter)adapter).notifyDataSetChanged();
        }

        if (mContentScrollView.getScrollY() > 0) {
            mContentScrollView.smoothScrollTo(0,0);
        }
    }

    private void init(Local local, MapLayout mapLayout) {
        mMapLayout = mapLayout;

        // History comes from the shared Local object, so entries inserted or cleared here live in
        // that object and not in this view.
        mHistory = local.historyOfLineQuery;

        mLinePrompt = 0;

        mSearchListView = this.findViewById(R.id.search_list);
        mContentScrollView = this.findViewById(R.id.content);

        mTitleTextView = this.findViewById(R.id.title);
        mHintView = this.findViewById(R.id.hint);
        mHintTextView = this.findViewById(R.id.hint_text);
        mClearHistoryView = this.findViewById(R.id.clear_history);

        mClearHistoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearHistory();
            }
        });

        mSearchListView.setFocusable(false);

        // Typing, clearing and explicit searches all arrive through this watcher. Only the
        // explicit search is gated by lock(), and its request's onFinish releases that lock.
        new InputWrapper(this.findViewById(R.id.input), new InputWrapper.Watcher() {
            @Override
            public void onTextChanged(String text) {
                LineQuery.this.onTextChanged(text);
            }

            @Override
            public void onClear() {
                LineQuery.this.onClear();
            }

            @Override
            public void onSearch(String linename) {
                if (LineQuery.this.lock()) {
                    LineQuery.this.onSearch(linename);
                }
            }
        });

        // The panel opens on the history list; results replace it only after a prompt or search
        // response.
        listHistory();
    }

    /**
     * The lock stays held while the confirmation dialog is open, and both confirm and cancel
     * release it, so no other locked action can start in between.
     */
    private void onClearHistory() {
        if (lock()) {
            new ConfirmDialog(getContext(), new ConfirmDialog.OnListener() {
                @Override
                public void onConfirm() {
                    mHistory.lines.clear(getContext());

                    listHistory();

                    LineQuery.this.unlock();
                }

                @Override
                public void onCancel() {
                    LineQuery.this.unlock();
                }
            })
            .contentText(R.string.confirm_clear_search_history)
            .positiveText(R.string.clear)
            .negativeText(R.string.cancel)
            .show();
        }
    }

    /**
     * Replaces any pending prompt or search request with a prompt for the current text. The
     * pre-incremented counter becomes the request's tag, and the response listener compares
     * against that same field.
     */
    private void onTextChanged(String text) {
        if (mRequest !=  null) {
            mRequest.cancel();
            mRequest = null;
        }

        mRequest = NoHttp.createStringRequest(Url.linePrompt(text));

        Queue.queue().add(++mLinePrompt, mRequest, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                // Responses from superseded prompts carry older tags and are dropped here, so a
                // slow early reply cannot overwrite the results for newer text.
                if (what == mLinePrompt) {
                    onSearchCompleted(response.get().getBytes());
                }
            }

            // A failed prompt leaves whatever list is currently shown untouched.
            @Override
            public void onFailed(int what, Response<String> response) {

            }

            @Override
            public void onFinish(int what) {
                mRequest = null;
            }
        });
    }

    private void onClear() {
        // Moves the counter off the tag of any prompt still in flight so its response is ignored,
        // then goes back to the history list.
        mLinePrompt = 0;

        listHistory();
    }

    /**
     * The caller must already hold the lock, and the request's onFinish releases it. The request
     * is tagged 0 and its success handler does no tag check, so every successful explicit search
     * updates the results.
     */
    private void onSearch(String linename) {
        if (mRequest !=  null) {
            mRequest.cancel();
            mRequest = null;
        }

        mRequest = NoHttp.createStringRequest(Url.lineSearch(linename));

        Queue.queue().add(0, mRequest, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
                // The Loading dialog is created when the queue starts the request, and the success
                // and failure handlers both hide it and clear the field.
                mLoading = new Loading(getContext());

                mLoading.show();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                onSearchCompleted(response.get().getBytes());

                mLoading.hide();
                mLoading = null;
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                mLoading.hide(getResources().getString(R.string.search_failed));
                mLoading = null;
            }

            @Override
            public void onFinish(int what) {
                mRequest = null;

                LineQuery.this.unlock();
            }
        });
    }

    private void onSearchCompleted(byte[] buffer) {
        // The response body is decoded by Native.decode and then read as an int count followed by
        // that many strings.
        byte[] data = Native.decode(buffer);

        Reader reader = new Reader(data);

        int count = reader.readInt();

        // A count below zero or above the decoded byte length is treated as zero, which keeps the
        // array allocation bounded by the payload size. For example, 40 decoded bytes announcing
        // 1000 names yields an empty array and the no-result hint.
        if (count < 0 || count > data.length) {
            count = 0;
        }

        mSearchResults = new String[count];

        for (int i = 0; i < count; i++) {
            mSearchResults[i] = reader.readString();
        }

        listResult();
    }

    /**
     * Looks up one line's detail under the lock. On success the lock is held until the opened
     * InfoLayout reports it is visible; on failure it is released straight away after the error
     * message.
     */
    private void onInfoSearch(String linename) {
        if (lock()) {
            mLoading = new Loading(getContext());

            mLoading.show();

            new Fetch(linename, new Fetch.OnListener() {
                @Override
                public void onSucceed(Detail detail) {
                    mLoading.hide();
                    mLoading = null;

                    // The history entry takes its type and name from the fetched detail, not from
                    // the tapped string, so the flag shown later matches the server's line type.
                    mHistory.lines.insert(getContext(), mHistory.new Line(detail.info.type, detail.info.name));

                    refresh();

                    InfoLayout infoLayout = new InfoLayout(getContext(), detail, mMapLayout);

                    infoLayout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                        @Override
                        public void onVisible() {
                            LineQuery.this.unlock();
                        }
                    });
                }

                @Override
                public void onFailed() {
                    mLoading.hide(getResources().getString(R.string.search_failed));
                    mLoading = null;

                    LineQuery.this.unlock();
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any pending prompt or search request when the panel pauses, so it is not left
     * waiting on the queue.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
