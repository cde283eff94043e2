/*
 * Runs the bus route planning screen: the user picks a start and an end, each either a searched
 * place or the device's own position, optionally sets a departure time, then searches. The picks
 * live in the start and end Location fields and their my-location flags. onSearch copies them into
 * mTransfer, and search() sends the request, locating the device first when one end is my
 * location. onSearchCompleted either shows a message or stores the transfer in history and opens
 * BusSchemes. Actions other than picking a time take the activity lock first and release it on
 * each path that ends them.
 */
package com.melreto.map.view.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.Local;
import com.melreto.map.data.Location;
import com.melreto.map.data.transfer.History;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.view.layout.location.LocationSearch;
import com.melreto.map.view.layout.transfer.BusSchemes;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.other.ConfirmDialog;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.melreto.map.view.other.TimeDialog;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.Calendar;

/**
 * Lint expects the standard view constructors; this view has only one that takes a Local and a
 * MapLayout, which XML inflation cannot call.
 */
@SuppressLint("ViewConstructor")
public class BusTransfer extends Layout {
    private MapLayout mMapLayout;
    private ImageButton mSearchImageButton;
    private TextView mStartLocationNameTextView;
    private TextView mEndLocationNameTextView;
    private View mStartLocationView;
    private View mEndLocationView;
    private ListView mListView;
    private TextView mTimeTextView;
    private View mClearHistoryView;
    private TextView mTitleTextView;
    private ScrollView mContentScrollView;
    private View mHintView;
    private Local mLocal;
    private History mHistory;
    /**
     * Transfer that search() sends. onSearch fills it from the current picks; a history tap
     * replaces it with a copy.
     */
    private History.Transfer mTransfer;
    /**
     * True while the start row is on top. When false the rows are swapped on screen:
     * mStartLocation still holds the logical start, but its name shows in
     * mEndLocationNameTextView, and tapping mStartLocationView edits the logical end.
     */
    private boolean mLocationOriginal;
    /**
     * At most one of the two my-location flags may stay true; the completion handlers clear the
     * other end when both would be set.
     */
    private boolean mStartLocationIsMyLocation;
    private Location mStartLocation;
    private boolean mEndLocationIsMyLocation;
    private Location mEndLocation;
    /**
     * Set only while a search is running; each finishing path hides it and then nulls it.
     */
    private Loading mLoading;
    private com.melreto.map.data.transfer.BusTransfer mBusTransfer;
    /**
     * Departure time sent with each search and passed to BusSchemes; starts at the current time.
     */
    private int mHour;
    private int mMinute;
    /**
     * Number of row animations still running during a switch; the second one to finish performs
     * the swap and unlocks.
     */
    private int mSwitchAnimation;

    public BusTransfer(Context context, Local local, MapLayout mapLayout) {
        super(context, R.layout.main_bus_transfer);
        init(local, mapLayout);
    }

    private void init(Local local, MapLayout mapLayout) {
        mLocal = local;
        mHistory = local.historyOfTransfer;
        mMapLayout = mapLayout;
        mLocationOriginal = true;

        ImageButton switchLocationImageButton = findViewById(R.id.switch_location);
        mSearchImageButton = findViewById(R.id.search);
        mStartLocationNameTextView = findViewById(R.id.start_location_name);
        mEndLocationNameTextView = findViewById(R.id.end_location_name);
        mStartLocationView = findViewById(R.id.start_location);
        mEndLocationView = findViewById(R.id.end_location);
        mHintView = findViewById(R.id.hint);
        mTitleTextView = findViewById(R.id.title);
        mTimeTextView = findViewById(R.id.time);
        mListView = findViewById(R.id.list);
        mClearHistoryView = findViewById(R.id.clear_history);
        mContentScrollView = findViewById(R.id.content);

        // Fresh transfer owned by this screen. Tapping a history entry replaces it with a copy
        // of that entry.
        mTransfer = local.historyOfTransfer.new Transfer();
        // The start defaults to the device position at the map's current coordinate. The end stays
        // null, so search stays disabled until an end is picked.
        mStartLocationIsMyLocation = true;
        mStartLocation = new Location(getResources().getString(R.string.my_location), getResources().getString(R.string.city_shanghai), mMapLayout.coord());

        mTitleTextView.setVisibility(GONE);
        switchLocationImageButton.setEnabled(true);
        // Enabled again by updateView once both ends are set and they are not both my location.
        mSearchImageButton.setEnabled(false);

        Calendar calendar = Calendar.getInstance();

        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        switchLocationImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchLocation();
            }
        });

        mStartLocationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartLocation();
            }
        });

        mEndLocationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndLocation();
            }
        });

        mSearchImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch();
            }
        });

        mClearHistoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearHistory();
            }
        });

        View view = findViewById(R.id.time_select);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeSelect();
            }
        });

        // Shows either the saved history or the hint, depending on whether any transfers are
        // stored.
        listHistory();
    }

    /**
     * Shows the title, list and clear button when history has entries, otherwise only the hint. It
     * sets a new adapter on each call, so it is called again after every insert or clear to
     * refresh the list.
     */
    private void listHistory() {
        if (mHistory.transfers.size() > 0) {
            mTitleTextView.setText(getResources().getText(R.string.search_history));
            mTitleTextView.setVisibility(VISIBLE);
            mListView.setVisibility(VISIBLE);
            mHintView.setVisibility(GONE);
            mClearHistoryView.setVisibility(VISIBLE);
            // The adapter reads mHistory.transfers on each call, so count and rows follow the list
            // as it is now.
            mListView.setAdapter(new ListAdapter(getContext(), R.layout.bus_transfer_history_item, new ListAdapter.Adapter() {
                @Override
                public int getCount() {
                    return mHistory.transfers.size();
                }

                @Override
                public void updateView(int position, View view) {
                    History.Transfer item = mHistory.transfers.get(position);

                    TextView startNameTextView = view.findViewById(R.id.start_location_name);
                    TextView endNameTextView = view.findViewById(R.id.end_location_name);

                    startNameTextView.setText(item.startLocation.name);
                    endNameTextView.setText(item.endLocation.name);
                }

                @Override
                public void onClick(int position) {
                    // Searches a copy of the stored entry, skipping onSearch. The search therefore
                    // uses the saved ends and flags, and a later search cannot change the entry.
                    mTransfer = mHistory.new Transfer(mHistory.transfers.get(position));
                    search();
                }
            }));
            // Scrolls back to the top so the refreshed list is seen from its first entry.
            if (mContentScrollView.getScrollY() > 0) mContentScrollView.smoothScrollTo(0, 0);
        } else {
            mClearHistoryView.setVisibility(GONE);
            mTitleTextView.setVisibility(GONE);
            mListView.setVisibility(GONE);
            mHintView.setVisibility(VISIBLE);
        }
    }

    /**
     * The lock stays held while the confirm dialog is open and is released by either button;
     * clearing also switches the screen to the hint.
     */
    private void onClearHistory() {
        if (lock()) {
            new ConfirmDialog(getContext(), new ConfirmDialog.OnListener() {
                @Override
                public void onConfirm() {
                    mHistory.clear(getContext());
                    listHistory();
                    unlock();
                }

                @Override
                public void onCancel() {
                    unlock();
                }
            }).contentText(R.string.confirm_clear_search_history).positiveText(R.string.clear).negativeText(R.string.cancel).show();
        }
    }

    /**
     * Takes no lock: it only changes mHour and mMinute, which are read when the next search
     * starts.
     */
    private void onTimeSelect() {
        TimeDialog timeDialog = new TimeDialog(getContext(), mHour, mMinute, new TimeDialog.OnListener() {
            @Override
            public void onSelect(int hour, int minute) {
                mHour = hour;
                mMinute = minute;

                // Formats the picked hour and minute into the time label through the resource
                // format string.
                mTimeTextView.setText(getContext().getString(R.string.bus_transfer_time_format, mHour, mMinute));
            }
        });

        timeDialog.show();
    }

    private void onSearch() {
        // The search button is only enabled with both ends set, so this guard covers a click that
        // arrives anyway.
        if (mStartLocation == null || mEndLocation == null) return;

        // Copies the flags and ends into the transfer, so the request and the history entry use
        // what is on screen now.
        mTransfer.startIsMyLocation = mStartLocationIsMyLocation;
        mTransfer.endIsMyLocation = mEndLocationIsMyLocation;
        mTransfer.startLocation = mStartLocation;
        mTransfer.endLocation = mEndLocation;

        search();
    }

    /**
     * Sends the route request for mTransfer. If neither end is my location the request goes out at
     * once; otherwise the device is located first and its coordinate written into that end. Every
     * failure path hides the loading view with a message and unlocks. Success unlocks only after
     * BusSchemes appears, or in onSearchCompleted when no route is shown.
     */
    private void search() {
        if (lock()) {
            mLoading = new Loading(getContext());

            mLoading.show();

            if (!mTransfer.startIsMyLocation && !mTransfer.endIsMyLocation) {
                // Coordinates go in as longitude then latitude for start, then end, with the
                // shortcut route type and the chosen time.
                Request<String> request = NoHttp.createStringRequest(Url.busTransfer(mTransfer.startLocation.coord.longitude, mTransfer.startLocation.coord.latitude,
                        mTransfer.endLocation.coord.longitude, mTransfer.endLocation.coord.latitude, com.melreto.map.data.transfer.BusTransfer.Type.Shortcut, mHour, mMinute, true));

                // On an empty or missing body, or a failed request, the search fails with the same
                // message and releases the lock.
                Queue.queue().add(0, request, new OnResponseListener<String>() {
                    @Override
                    public void onStart(int what) {
                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        if (response.get() == null || response.get().length() <= 0) {
                            mLoading.hide(getResources().getString(R.string.search_failed));
                            mLoading = null;
                            unlock();
                        } else {
                            // mLoading is nulled only after onSearchCompleted returns, because
                            // that method still hides it.
                            onSearchCompleted(response.get().getBytes());
                            mLoading = null;
                        }
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        mLoading.hide(getResources().getString(R.string.search_failed));
                        mLoading = null;
                        unlock();
                    }

                    @Override
                    public void onFinish(int what) {
                    }
                });
            } else {
                // One end is my location. Example: start is my location and end is a searched
                // stop, so the start coordinate is refreshed from the map before the request.
                mMapLayout.locate(new MapLayout.OnMyLocationListener() {
                    @Override
                    public void onMyLocation(boolean success) {
                        if (success) {
                            // Only one end can be my location here, so the else branch always
                            // means the end.
                            if (mTransfer.startIsMyLocation) mTransfer.startLocation.coord = mMapLayout.coord();
                            else mTransfer.endLocation.coord = mMapLayout.coord();

                            Request<String> request = NoHttp.createStringRequest(Url.busTransfer(mTransfer.startLocation.coord.longitude, mTransfer.startLocation.coord.latitude,
                                    mTransfer.endLocation.coord.longitude, mTransfer.endLocation.coord.latitude, com.melreto.map.data.transfer.BusTransfer.Type.Shortcut, mHour, mMinute, true));

                            Queue.queue().add(0, request, new OnResponseListener<String>() {
                                @Override
                                public void onStart(int what) {
                                }

                                @Override
                                public void onSucceed(int what, Response<String> response) {
                                    if (response.get() == null || response.get().length() <= 0) {
                                        mLoading.hide(getResources().getString(R.string.search_failed));
                                        mLoading = null;
                                        unlock();
                                    } else {
                                        onSearchCompleted(response.get().getBytes());
                                        mLoading = null;
                                    }
                                }

                                @Override
                                public void onFailed(int what, Response<String> response) {
                                    mLoading.hide(getResources().getString(R.string.search_failed));
                                    mLoading = null;
                                    unlock();
                                }

                                @Override
                                public void onFinish(int what) {
                                }
                            });
                        } else {
                            // Locating failed, so no request is sent and the lock is released.
                            mLoading.hide(getResources().getString(R.string.get_my_location_failed));
                            mLoading = null;
                            unlock();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles a non-empty reply. NoWay, NoStation and Walk each show their own message and unlock.
     * Any other result saves the transfer in history, refreshes the list and opens the schemes
     * screen.
     */
    private void onSearchCompleted(byte[] buffer) {
        // The reply bytes are passed through Native.decode before parsing; the parser receives
        // only the decoded buffer.
        buffer = Native.decode(buffer);
        mBusTransfer = new com.melreto.map.data.transfer.BusTransfer(buffer);
        if (mBusTransfer.result == com.melreto.map.data.transfer.BusTransfer.Result.NoWay) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_no_way));
            unlock();
        } else if (mBusTransfer.result == com.melreto.map.data.transfer.BusTransfer.Result.NoStation) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_no_station));
            unlock();
        } else if (mBusTransfer.result == com.melreto.map.data.transfer.BusTransfer.Result.Walk) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_walk));
            unlock();
        } else {
            // Only transfers that produced routes are stored, so failed searches never enter
            // history.
            mHistory.insert(getContext(), mTransfer);
            listHistory();
            mLoading.hide();
            // BusSchemes receives the same time, transfer and parsed result that the search used.
            BusSchemes busSchemes = new BusSchemes(getContext(), mHour, mMinute, mTransfer, mBusTransfer, mMapLayout);
            // The lock is held until the schemes screen is visible, so taps made before then are
            // ignored.
            busSchemes.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    /**
     * Opens the place search for whichever end the start row's view stands for now. The lock is
     * released once that screen is visible, not when a place is picked.
     */
    private void onStartLocation() {
        if (lock()) {
            LocationSearch locationSearch = new LocationSearch(getContext(), mLocal, mMapLayout, new LocationSearch.OnLocationListener() {
                @Override
                public void onLocation(boolean mylocation, Location location) {
                    onStartLocationCompleted(mylocation, location);
                }
            });

            locationSearch.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
               }
            });
        }
    }

    private void onEndLocation() {
        if (lock()) {
            LocationSearch locationSearch = new LocationSearch(getContext(), mLocal, mMapLayout, new LocationSearch.OnLocationListener() {
                @Override
                public void onLocation(boolean mylocation, Location location) {
                    onEndLocationCompleted(mylocation, location);
                }
            });

            locationSearch.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    /**
     * Applies a pick made from the start row's view. When the rows are swapped that view stands
     * for the logical end, so the end fields change. If both ends would then be my location, the
     * other end is cleared and its label emptied. Example: start is my location, the user picks my
     * location for the end with the rows swapped, so the start is set to null and search is
     * disabled.
     */
    private void onStartLocationCompleted(boolean mylocation, Location location) {
        if (mLocationOriginal) {
            mStartLocationIsMyLocation = mylocation;
            mStartLocation = location;
            if (mStartLocationIsMyLocation && mEndLocationIsMyLocation) {
                mEndLocationIsMyLocation = false;
                mEndLocation = null;
                mEndLocationNameTextView.setText("");
            }
        } else {
            // Swapped rows: the start row's view edits the logical end.
            mEndLocationIsMyLocation = mylocation;
            mEndLocation = location;
            if (mStartLocationIsMyLocation && mEndLocationIsMyLocation) {
                mStartLocationIsMyLocation = false;
                mStartLocation = null;
                mEndLocationNameTextView.setText("");
            }
        }
        updateView();
    }

    /**
     * Mirror of onStartLocationCompleted for the end row's view: when the rows are in place it
     * sets the logical end, otherwise the logical start. Clearing keeps at most one end on my
     * location.
     */
    private void onEndLocationCompleted(boolean mylocation, Location location) {
        if (mLocationOriginal) {
            mEndLocationIsMyLocation = mylocation;
            mEndLocation = location;
            if (mStartLocationIsMyLocation && mEndLocationIsMyLocation) {
                mStartLocationIsMyLocation = false;
                mStartLocation = null;
                mStartLocationNameTextView.setText("");
            }
        } else {
            // Swapped rows: the end row's view edits the logical start.
            mStartLocationIsMyLocation = mylocation;
            mStartLocation = location;
            if (mStartLocationIsMyLocation && mEndLocationIsMyLocation) {
                mEndLocationIsMyLocation = false;
                mEndLocation = null;
                mStartLocationNameTextView.setText("");
            }
        }
        updateView();
    }

    /**
     * Writes the names to the labels that show each logical end, skipping null ends so a label
     * cleared by a handler stays empty.
     */
    private void updateView() {
        if (mLocationOriginal) {
            if (mStartLocation != null) mStartLocationNameTextView.setText(mStartLocation.name);
            if (mEndLocation != null) mEndLocationNameTextView.setText(mEndLocation.name);
        } else {
            if (mStartLocation != null) mEndLocationNameTextView.setText(mStartLocation.name);
            if (mEndLocation != null) mStartLocationNameTextView.setText(mEndLocation.name);
        }
        // Example: start is my location and end is a stop gives enabled; start null, or both my
        // location, gives disabled.
        mSearchImageButton.setEnabled(mStartLocation != null && mEndLocation != null && (!mStartLocationIsMyLocation || !mEndLocationIsMyLocation));
    }

    /**
     * Runs after both switch animations end, with mLocationOriginal already flipped. It sets the
     * hints, moves the end row in its parent, and swaps the start and end fields, so
     * mStartLocation keeps holding what the row now on top shows.
     */
    private void switchLocation() {
        if (mLocationOriginal) {
            mStartLocationNameTextView.setHint(R.string.bus_transfer_start_hint);
            mEndLocationNameTextView.setHint(R.string.bus_transfer_end_hint);
        } else {
            mStartLocationNameTextView.setHint(R.string.bus_transfer_end_hint);
            mEndLocationNameTextView.setHint(R.string.bus_transfer_start_hint);
        }

        // The rows also change places in their parent, so a later layout pass keeps them there.
        ViewGroup rows = (ViewGroup) mStartLocationView.getParent();
        // Moving the end row to index 0 places it on top when swapped; putting it back at index 1
        // restores the order.
        rows.removeView(mEndLocationView);
        rows.addView(mEndLocationView, mLocationOriginal ? 1 : 0);

        // Swaps the ends and their flags together so each flag stays with its location.
        boolean isMyLocation = mEndLocationIsMyLocation;
        Location location = mEndLocation;

        mEndLocationIsMyLocation = mStartLocationIsMyLocation;
        mEndLocation = mStartLocation;
        mStartLocationIsMyLocation = isMyLocation;
        mStartLocation = location;
    }

    /**
     * Slides the two rows past each other over 300 ms, then swaps the data. The lock is held from
     * the start until the second animation ends.
     */
    private void onSwitchLocation() {
        if (lock()) {
            // The rows' current tops give the distance each must travel: each moves by the
            // difference between the two tops.
            int startTop = mStartLocationView.getTop();
            int endTop = mEndLocationView.getTop();

            final int startTargetTop = endTop;
            final int endTargetTop = startTop;

            mSwitchAnimation = 2;
            // Flipped before the animations start, so switchLocation sees the new orientation.
            mLocationOriginal = !mLocationOriginal;

            TranslateAnimation startLocationAnim = new TranslateAnimation(0, 0, 0, endTop - startTop);
            TranslateAnimation endLocationAnim = new TranslateAnimation(0, 0, 0, startTop - endTop);

            startLocationAnim.setDuration(300);
            endLocationAnim.setDuration(300);

            // Fill after keeps each row at its moved position until its end handler lays it out
            // there itself.
            startLocationAnim.setFillEnabled(true);
            endLocationAnim.setFillEnabled(true);

            startLocationAnim.setFillAfter(true);
            endLocationAnim.setFillAfter(true);

            startLocationAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the fill, then lays the row out directly at its target top so it does
                    // not jump back before switchLocation reorders the parent.
                    mStartLocationView.clearAnimation();
                    mStartLocationView.layout(mStartLocationView.getLeft(), startTargetTop, mStartLocationView.getRight(), startTargetTop + mStartLocationView.getHeight());
                    mStartLocationView.setBackgroundResource(R.drawable.list_background);
                    // The counter starts at 2, so only the second finishing animation runs the
                    // swap and the unlock.
                    if (--mSwitchAnimation == 0) {
                        switchLocation();
                        unlock();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            endLocationAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEndLocationView.clearAnimation();
                    mEndLocationView.layout(mEndLocationView.getLeft(), endTargetTop, mEndLocationView.getRight(), endTargetTop + mEndLocationView.getHeight());
                    mEndLocationView.setBackgroundResource(R.drawable.list_background);
                    if (--mSwitchAnimation == 0) {
                        switchLocation();
                        unlock();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The rows are transparent while they overlap during the slide; each end handler
            // restores the list background.
            mStartLocationView.setBackgroundColor(Color.TRANSPARENT);
            mStartLocationView.startAnimation(startLocationAnim);
            mEndLocationView.setBackgroundColor(Color.TRANSPARENT);
            mEndLocationView.startAnimation(endLocationAnim);
        }
    }
}
