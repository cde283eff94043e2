/*
 * Lists the bus-transfer schemes for one trip and lets the user search again with other options.
 * Every row is filled from mBusTransfer, which a new search replaces. Changing the route option or
 * the metro checkbox calls search. search locks, shows a Loading dialog and queues a request built
 * from the trip's endpoints, the option, the stored hour and minute and the checkbox state. On
 * success the response is decoded and parsed into a new BusTransfer, the list is refreshed and the
 * result is reported. lock and unlock gate both searching and opening a scheme, so only one of
 * these can run at a time.
 */
package com.melreto.map.view.layout.transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.transfer.BusTransfer;
import com.melreto.map.data.transfer.History;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

@SuppressLint("ViewConstructor")
public class BusSchemes extends Layout {
    private BusTransfer.Type mTransferType;
    private BusTransfer mBusTransfer;
    private History.Transfer mTransfer;
    private MapLayout mMapLayout;
    private Loading mLoading;

    private ScrollView mContentScrollView;
    private ListView mListView;
    private CheckBox mRideMetroCheckBox;
    /**
     * mHour and mMinute are set once at construction and sent with every search; nothing here
     * changes them.
     */
    private int mHour;
    private int mMinute;

    public BusSchemes(Context context, int hour, int minute, History.Transfer transfer, BusTransfer busTransfer, MapLayout mapLayout) {
        super(context, R.layout.bus_transfer_schemes);
        init(context, hour, minute, transfer, busTransfer, mapLayout);
    }

    private void init(final Context context, int hour, int minute, History.Transfer transfer, BusTransfer busTransfer, MapLayout mapLayout) {
        mHour = hour;
        mMinute = minute;
        mTransfer = transfer;
        mBusTransfer = busTransfer;
        mMapLayout = mapLayout;
        // Shortcut is the starting option; onCheckOption switches between Shortcut and
        // LessTransfer.
        mTransferType = BusTransfer.Type.Shortcut;
        RadioGroup optionGroup = findViewById(R.id.option_group);
        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                onCheckOption(checkedId);
            }
        });
        mContentScrollView = findViewById(R.id.content);
        mListView = findViewById(R.id.list);
        mRideMetroCheckBox = findViewById(R.id.option_ride_metro);
        mRideMetroCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckRideMetro();
            }
        });
        mListView.setAdapter(new ListAdapter(context, R.layout.bus_transfer_scheme_item, new ListAdapter.Adapter() {
            @Override
            public int getCount() {
                // The count is read from the field each time, so once search replaces
                // mBusTransfer, notifyDataSetChanged shows the new schemes.
                return mBusTransfer.schemes.length;
            }

            @Override
            public void updateView(int position, View view) {
                BusSchemes.this.updateView(position, view);
            }

            @Override
            public void onClick(int position) {
                onClickScheme(position);
            }
        }));
    }

    private void onClickScheme(int position) {
        // If lock fails, the click is ignored. Otherwise the lock is held until the details layout
        // reports itself visible, which blocks a second open or a search in the meantime.
        if (lock()) {
            BusSchemeDetails layout = new BusSchemeDetails(getContext(), mTransfer, mBusTransfer, position, mMapLayout);
            layout.add(new VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    private void updateView(int position, View view) {
        BusTransfer.Scheme scheme = mBusTransfer.schemes[position];
        TextView contentTextView = view.findViewById(R.id.content);
        TextView sequenceTextView = view.findViewById(R.id.sequence);
        TextView timeTextView = view.findViewById(R.id.time);
        TextView mileageTextView = view.findViewById(R.id.mileage);
        TextView walkTextView = view.findViewById(R.id.walk);
        contentTextView.setText(lineString(scheme));
        // Rows are numbered from 1, matching the scheme title in the map layout.
        sequenceTextView.setText(String.valueOf(position + 1));
        timeTextView.setText(timeString(scheme.totalTime));
        mileageTextView.setText(distanceString(scheme.totalBusDistance));
        walkTextView.setText(getContext().getString(R.string.meter_format, scheme.totalWalkDistance));
    }

    private String distanceString(int distance) {
        int km = distance / 1000;
        if (km > 0) {
            int m = distance - km * 1000;
            // Only whole hundreds of metres show, and only when the rest is over 100: 2350 gives
            // km 2, m 350, so "2.3" plus the unit. 1050 has a rest of 50, so it gives "1" plus the
            // unit. Below 1000, such as 800, the bare number is returned.
            return String.valueOf(km) + (m > 100 ? "." + m / 100 : "") + "公里";
        } else {
            return String.valueOf(distance);
        }
    }

    private String timeString(int time) {
        int hour = time / 3600;
        if (hour > 0) {
            int minutes = (time - hour * 3600) / 60;
            // 3720 seconds gives hour 1 and minutes 2. When the minutes are 0, only the hour part
            // is returned.
            return hour + "小时" + (minutes > 0 ? minutes + "分" : "");
        } else {
            int minutes = time / 60;
            // Anything under 60 seconds gives 0 whole minutes and is shown as one minute, so a row
            // never shows zero.
            return minutes > 0 ? minutes + "分钟" : "1分钟";
        }
    }

    private String lineString(BusTransfer.Scheme scheme) {
        String result = "";
        BusTransfer.Path[] paths = scheme.paths;
        for (int i = 0; i < paths.length; i++) {
            BusTransfer.Line[] lines = paths[i].lines;
            // lines[0] is read directly, so every path needs at least one line. Lines inside a
            // path are joined with "|" and paths with an arrow: lines A and B, then C, give
            // "A|B→C".
            String lineName = lines[0].name;
            for (int j = 1; j < lines.length; j++) {
                lineName += "|" + lines[j].name;
            }
            result += (i > 0 ? "→" : "") + String.format("%s", lineName);
        }
        return result;
    }

    private void onCheckOption(int id) {
        // Any id other than option_shortcut picks LessTransfer.
        mTransferType = (id == R.id.option_shortcut ? BusTransfer.Type.Shortcut : BusTransfer.Type.LessTransfer);
        search();
    }

    private void onCheckRideMetro() {
        search();
    }

    private void search() {
        boolean rideMetro = mRideMetroCheckBox.isChecked();
        // If a search or a scheme opening already holds the lock, this call does nothing, and that
        // change does not start a search of its own.
        if (lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();
            // Each endpoint is passed to Url.busTransfer as longitude before latitude.
            Request<String> request = NoHttp.createStringRequest(Url.busTransfer(
                    mTransfer.startLocation.coord.longitude,
                    mTransfer.startLocation.coord.latitude,
                    mTransfer.endLocation.coord.longitude,
                    mTransfer.endLocation.coord.latitude,
                    mTransferType, mHour, mMinute,
                    rideMetro));
            Queue.queue().add(0, request, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    // onSearchCompleted hides the loading dialog and unlocks, so it must run while
                    // mLoading is still set; it is cleared only afterward.
                    onSearchCompleted(response.get().getBytes());
                    mLoading = null;
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // A failed request keeps the old mBusTransfer and list, shows the failure text
                    // and releases the lock.
                    mLoading.hide(getResources().getString(R.string.search_failed));
                    mLoading = null;
                    unlock();
                }

                @Override
                public void onFinish(int what) {

                }
            });
        }
    }

    private void onSearchCompleted(byte[] bytes) {
        // The response is passed through Native.decode and then parsed into a new BusTransfer,
        // which replaces the old one.
        bytes = Native.decode(bytes);
        mBusTransfer = new BusTransfer(bytes);
        ((ListAdapter) mListView.getAdapter()).notifyDataSetChanged();
        // The list is scrolled back to the top, so the new results start from the first scheme.
        mContentScrollView.smoothScrollTo(0, 0);
        // Every result branch hides the dialog and unlocks. NoWay, NoStation and Walk each show
        // their own message, and any other result hides the dialog with no text.
        if (mBusTransfer.result == BusTransfer.Result.NoWay) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_no_way));
            unlock();
        } else if (mBusTransfer.result == BusTransfer.Result.NoStation) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_no_station));
            unlock();
        } else if (mBusTransfer.result == BusTransfer.Result.Walk) {
            mLoading.hide(getResources().getString(R.string.bus_transfer_walk));
            unlock();
        } else {
            mLoading.hide();
            unlock();
        }
    }
}
