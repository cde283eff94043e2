/*
 * Shows live data for one bus line in one direction at one chosen station: a horizontally
 * scrolling strip of vertical station names with bus markers, and a grid of arrival or departure
 * entries. The constructor takes a Response that has already been fetched. It parses the first
 * message of that Response into a wait, monitor or dispatch state and binds both adapters to that
 * state. Station taps, direction switches and Scheduler ticks each send a Requester POST; on
 * success they re-parse the response and notify the adapters. User actions are serialized with
 * lock() and unlock(). Polling runs only while mScheduler is non-null.
 */
package com.melreto.map.view.layout.realtime;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.rline.History;
import com.melreto.map.data.rline.Request;
import com.melreto.map.data.rline.Response;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Scheduler;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.list.MultiListAdapter;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.TipLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.OnResponseListener;

import java.util.List;

import protoc.Protoc;

public class LineLayout extends Layout {
    /**
     * Delay passed to Scheduler.execute to retry sooner after a failed poll.
     */
    private static final long kFastTime = 5 * 1000;
    /**
     * Normal delay between polls after a successful one, and before the first poll in onVisible.
     */
    private static final long kTime = 15 * 1000;

    private History mHistory;

    private Response mResponse;
    /**
     * The first info entry of the response; routes 0 and 1 of it are the up and down directions
     * chosen through mUp.
     */
    private Protoc.Info mInfo;
    private boolean mUp;
    private Protoc.Route mRoute;
    /**
     * Index into mRoute's names; parseResponse and the station strip both measure positions from
     * it.
     */
    private int mCurrentStation;

    private Typeface mDigitalTypeface;
    private int mStationItemWidth;
    private String[] mStationNames;
    /**
     * Maps a station index to the number of buses there, counted in parseResponse only for the
     * monitor type.
     */
    private SparseIntArray mStationCarMap = new SparseIntArray();

    /**
     * Indexed by MonitorType ordinal through getType, so its order must match the enum's
     * declaration order.
     */
    private int[] mMonitorTypeItems = new int[] {
            R.layout.monitor_list_wait_item, R.layout.monitor_list_monitor_item, R.layout.monitor_list_dispatch_item};
    private Protoc.Response.Monitor mMonitor;
    private Protoc.Response.Dispatch mDispatch;
    /**
     * Serves both as the monitor adapter's item count and as the grid's column count; it is 1 in
     * the wait state.
     */
    private int mMonitorCount;
    private MonitorType mMonitorType;

    private TextView mStartTextView;
    private TextView mEndTextView;
    private TextView mEarlyTextView;
    private TextView mLateTextView;
    private HorizontalScrollView mStationScrollView;
    private GridView mStationGridView;
    private GridView mMonitorGridView;
    private CheckBox mCollectCheckBox;
    private String mLineName;

    private Scheduler mScheduler;
    private Loading mLoading;
    private Scheduler.OnCallBack mTimerCallBack = new Scheduler.OnCallBack() {
        @Override
        public void onTimer() {
            // A tick arriving after onRemove or onContextPause has nulled the scheduler is dropped
            // here.
            if (mScheduler != null)
                LineLayout.this.onTimer();
        }
    };

    public LineLayout(Context context, History history, String name, boolean up, int station, Response response) {
        super(context, R.layout.real_time_bus);

        init(name, history, up, station, response);
    }

    /**
     * The order of steps matters: parseResponse sets mMonitorType and mMonitorCount, and
     * stationNames fills mStationNames; both must run before the adapters and updateRoute read
     * them.
     */
    private void init(String name, History history, boolean up, int station, Response response) {
        mHistory = history;
        mLineName = name;
        mUp = up;
        mCurrentStation = station;
        mResponse = response;
        mInfo = response.info(0);
        // Route 0 is taken when up is true and route 1 otherwise, so the down direction needs a
        // second route in mInfo.
        mRoute = mInfo.getRoutes(up ? 0 : 1);

        mDigitalTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital-7.ttf");
        // Adding 0.5f before the int cast rounds the pixel dimension to the nearest whole pixel
        // instead of truncating it.
        mStationItemWidth = (int) (getResources().getDimension(R.dimen.real_time_bus_station_item_width) + 0.5f);
        Log.i("shjtmap", mInfo.getName() + ":" + mRoute.getNames(0) + "->" + mRoute.getNames(mRoute.getNamesCount() - 1));
        parseResponse();

        stationNames();

        TextView title = findViewById(R.id.title);
        title.setText(mLineName);
        mStartTextView = findViewById(R.id.start);
        mEndTextView = findViewById(R.id.end);
        mEarlyTextView = findViewById(R.id.early);
        mLateTextView = findViewById(R.id.late);
        mMonitorGridView = findViewById(R.id.monitor_list);
        mStationScrollView = findViewById(R.id.station_scrollview);
        mStationGridView = findViewById(R.id.station_gridview);
        mCollectCheckBox = findViewById(R.id.collect);
        mCollectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collect();
            }
        });

        updateInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            mStationScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The empty onClick leaves taps to the listener set on each name view in
        // updateStationConvertView.
        mStationGridView.setAdapter(new ListAdapter(getContext(), R.layout.real_time_bus_station_item, new ListAdapter.Adapter() {

            @Override
            public void onClick(int position) {
            }

            @Override
            public int getCount() {
                return mStationNames.length;
            }

            @Override
            public void updateView(int position, View convertView) {
                updateStationConvertView(position, convertView);
            }
        }));

        updateMonitor();

        // getType returns the same ordinal for every position, so all entries in one state share
        // one layout from mMonitorTypeItems.
        mMonitorGridView.setAdapter(new MultiListAdapter(getContext(), mMonitorTypeItems, new MultiListAdapter.Adapter() {
            @Override
            public void onClick(int position) {
            }

            @Override
            public int getTypeCount() {
                return mMonitorTypeItems.length;
            }

            @Override
            public int getType(int position) {
                return mMonitorType.ordinal();
            }

            @Override
            public int getCount() {
                return mMonitorCount;
            }

            @Override
            public void updateView(int position, View convertView) {
                View dividing = convertView.findViewById(R.id.dividing);
                // The divider is hidden on the first entry, so dividers appear only between
                // entries.
                if (dividing != null)
                    dividing.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);

                if (mMonitorType == MonitorType.MonitorType) {
                    Protoc.Response.Monitor.Item item = mMonitor.getItems(position);
                    TextView t = convertView.findViewById(R.id.time);
                    TextView tHint = convertView.findViewById(R.id.time_hint);
                    TextView s = convertView.findViewById(R.id.soon);
                    TextView stations = convertView.findViewById(R.id.stops);
                    // fmtTime treats this value as seconds; at 90 or below the "soon" view
                    // replaces the minute text, and the stop count is drawn in the soon colour.
                    if (item.getTime() > 90) {
                        s.setVisibility(View.GONE);
                        t.setVisibility(View.VISIBLE);
                        tHint.setVisibility(View.VISIBLE);
                        stations.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_monitor_stops_hint));
                    } else {
                        t.setVisibility(View.GONE);
                        tHint.setVisibility(View.GONE);
                        s.setVisibility(View.VISIBLE);
                        stations.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_monitor_soon));
                    }
                    // The text is set even when the time view is hidden, so a recycled view stays
                    // correct if it is later shown.
                    t.setText(fmtTime(item.getTime()));
                    stations.setText(getContext().getString(R.string.real_time_bus_monitor_stops_format, item.getStops()));
                } else if (mMonitorType == MonitorType.DispatchType) {
                    TextView t = convertView.findViewById(R.id.time);
                    t.setTypeface(mDigitalTypeface);
                    // Dispatch times already arrive as text and are shown in the digital typeface
                    // loaded in init.
                    t.setText(mDispatch.getItems(position).getTime());
                }
            }
        }, false));

        View switchDirection = findViewById(R.id.switch_direction);
        switchDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSwitchDirection();
            }
        });

        View comment = findViewById(R.id.comments);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onComment();
            }
        });

        updateRoute();
        updateCollect();
    }

    private void onComment() {
        // The comments layout opens only when lock() succeeds, so it cannot overlap another locked
        // action.
        if (lock()) {
            new CommentsLayout(getContext(), mLineName).add(null);
        }
    }

    private void onSwitchDirection() {
        if (lock()) {
            // A line with only one route has no down direction, so the tip is shown instead, and
            // unlock() runs only when the tip is cancelled.
            if (mUp && mInfo.getRoutesCount() == 1) {
                TipLayout l = new TipLayout(getContext(), R.string.switch_direction_error, new TipLayout.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        unlock();
                    }
                });
                l.show();
            } else {
                // Carries the current station across by name into the opposite route; the last
                // match wins, and a name that is not found falls back to index 0.
                String currentStationName = mRoute.getNames(mCurrentStation);
                boolean up = !mUp;
                // up is the new direction here, so true selects route 0 and false selects route 1.
                Protoc.Route route = mInfo.getRoutes(!up ? 1 : 0);
                int station = 0;
                for (int i = 0; i < route.getNamesCount(); i++)
                    if (route.getNames(i).equals(currentStationName))
                        station = i;
                mLoading = new Loading(getContext());
                mLoading.show();
                // mUp and mCurrentStation stay unchanged until fetch succeeds, so a failed switch
                // leaves the screen as it was.
                fetch(up, station);
            }
        }
    }

    private void onClickStation(int position) {
        // Tapping the station that is already current does nothing and takes no lock.
        if (mCurrentStation != position && lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();
            fetch(mUp, position);
        }
    }

    private void onTimer() {
        // Each poll asks for the direction and station in use when the tick fires.
        Requester r = new Requester(mLineName, mUp, mCurrentStation);
        r.request(new Requester.Callback() {
            @Override
            public void onSuccess(Requester requester, Response response) {
                if (mScheduler != null) {
                    // A user fetch may change the direction or station while this poll is in
                    // flight; a stale result is discarded but still re-arms the timer.
                    if (requester.up == mUp && requester.station == mCurrentStation) {
                        mResponse = response;
                        parseResponse();
                        updateMonitor();
                        refresh();
                    }
                    // The normal delay is re-armed only while the scheduler exists, so polling
                    // ends once it is nulled.
                    mScheduler.execute(kTime, mTimerCallBack);
                }
            }

            @Override
            public void onFailed() {
                if (mScheduler != null) {
                    // The replaced scheduler's timer thread ends here.
                    mScheduler.cancel();
                    // After a failure, a fresh scheduler retries with the shorter kFastTime delay.
                    mScheduler = new Scheduler();
                    mScheduler.execute(kFastTime, mTimerCallBack);
                }
            }
        });
    }

    /**
     * The new direction and station are committed only on success, taken from the requester rather
     * than from the fields.
     */
    private void fetch(boolean up, int station) {
        Requester r = new Requester(mLineName, up, station);
        r.request(new Requester.Callback() {
            @Override
            public void onSuccess(Requester requester, Response response) {
                mLoading.hide();
                boolean changed = mUp != requester.up;
                mUp = requester.up;
                // mRoute must be reassigned before parseResponse and the update calls, which all
                // read it.
                mRoute = mInfo.getRoutes(!mUp ? 1 : 0);
                mCurrentStation = requester.station;
                mResponse = response;
                // parseResponse runs after mCurrentStation is set, because bus positions are
                // computed relative to it.
                parseResponse();
                // Route-dependent views (terminals, times, names, grid width) are rebuilt only
                // when the direction changed; a station change alone just refreshes.
                if (changed) {
                    updateInfo();
                    stationNames();
                    updateRoute();
                }
                updateMonitor();
                updateCollect();
                refresh();
                scrollTo();
                unlock();
            }

            @Override
            public void onFailed() {
                // On failure the loading view shows the failure text, unlock() runs, and no state
                // is changed.
                mLoading.hide(getResources().getString(R.string.search_failed));
                unlock();
            }
        });
    }

    private void collect() {
        if (lock()) {
            History.Station station = new History.Station(mLineName,
                    mRoute.getNames(0), mRoute.getNames(mRoute.getNamesCount() - 1),
                    mRoute.getNames(mCurrentStation),
                    mUp, mCurrentStation);
            // A CheckBox has already toggled when its click listener runs, so isChecked() reflects
            // the state the user just chose.
            if (mCollectCheckBox.isChecked()) {
                mHistory.stations.add(getContext(), station);
                mCollectCheckBox.setText(getResources().getText(R.string.collected));
            } else {
                mHistory.stations.remove(getContext(), station);
                mCollectCheckBox.setText(getResources().getText(R.string.collect));
            }
            unlock();
        }
    }

    /**
     * Syncs the checkbox with whether the current line, direction and station are in
     * mHistory.stations; it runs after every successful fetch.
     */
    private void updateCollect() {
        History.Station station = new History.Station(mLineName,
                mRoute.getNames(0), mRoute.getNames(mRoute.getNamesCount() - 1),
                mRoute.getNames(mCurrentStation),
                mUp, mCurrentStation);
        boolean has = mHistory.stations.contains(station);
        mCollectCheckBox.setChecked(has);
        mCollectCheckBox.setText(getResources().getText(has ? R.string.collected : R.string.collect));
    }

    private void updateInfo() {
        // The first and last names of the route serve as its start and end terminals.
        mStartTextView.setText(mRoute.getNames(0));
        mEndTextView.setText(mRoute.getNames(mRoute.getNamesCount() - 1));
        mEarlyTextView.setText(mRoute.getTime().getEarly());
        mLateTextView.setText(mRoute.getTime().getLate());
    }

    private void updateMonitor() {
        // One column per entry lays the entries out in a single row.
        mMonitorGridView.setNumColumns(mMonitorCount);
    }

    private void updateRoute() {
        // The grid width equals the item width times the station count, so the
        // HorizontalScrollView can scroll it; for example, 30 stations of 80 px give 2400 px.
        int width = mStationItemWidth * mRoute.getNamesCount();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        mStationGridView.setLayoutParams(params);
        mStationGridView.setColumnWidth(mStationItemWidth);
        mStationGridView.setStretchMode(GridView.NO_STRETCH);
        // One column per station keeps all stations in a single row.
        mStationGridView.setNumColumns(mStationNames.length);
        mStationGridView.setHorizontalSpacing(0);
    }

    private void parseResponse() {
        // Reset first, so that a null message, an Error message or an unrecognized type leaves a
        // single wait entry and no bus markers.
        mMonitorCount = 1;
        mMonitorType = MonitorType.WaitType;
        mStationCarMap.clear();
        if (mResponse != null && mResponse.messages.get(0) != null && !(mResponse.messages.get(0) instanceof Protoc.Response.Error)) {
            if (mResponse.messages.get(0) instanceof Protoc.Response.Monitor) {
                mMonitor = (Protoc.Response.Monitor) mResponse.messages.get(0);
                mMonitorType = MonitorType.MonitorType;
                mMonitorCount = mMonitor.getItemsCount();
                for (int i = 0; i < mMonitor.getItemsCount(); i++) {
                    // A bus that is n stops away sits n stations before the current one; for
                    // example, with current 7 and stops of 2, 2 and 9, the map becomes {5: 2}, and
                    // the 9 (giving -2) is skipped.
                    int cStation = mCurrentStation - mMonitor.getItems(i).getStops();
                    if (cStation > -1) {
                        if (mStationCarMap.indexOfKey(cStation) != -1)
                            mStationCarMap.put(cStation, mStationCarMap.get(cStation) + 1);
                        else
                            mStationCarMap.put(cStation, 1);
                    }
                }
            } else if (mResponse.messages.get(0) instanceof Protoc.Response.Dispatch) {
                mDispatch = (Protoc.Response.Dispatch) mResponse.messages.get(0);
                mMonitorType = MonitorType.DispatchType;
                mMonitorCount = mDispatch.getItemsCount();
            }
        }
    }

    /**
     * Rounds seconds up to whole minutes with a minimum of 1, and shows "60+" when the
     * whole-minute count exceeds 60; for example, 125 gives "3", 120 gives "2", 0 gives "1" and
     * 3660 gives "60+".
     */
    private String fmtTime(int s) {
        int min = s / 60;
        return min > 60 ? "60+" : String.valueOf(s - min * 60 > 0 ? min + 1 : (min > 0 ? min : 1));
    }

    /**
     * Builds vertical labels by putting each character on its own line, with newlines only between
     * characters; a four-character name becomes four lines joined by three newlines.
     */
    private void stationNames() {
        List<String> _StationNames = mRoute.getNamesList();
        mStationNames = new String[_StationNames.size()];
        for (int i = 0; i < _StationNames.size(); i++) {
            String name = _StationNames.get(i);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < name.length(); j++) {
                // vertical text: brackets become their vertical presentation forms
                if (name.charAt(j) == 0x3010 || name.charAt(j) == 0xff08 || name.charAt(j) == '(')
                    sb.append((char) 0xfe35);
                else if (name.charAt(j) == 0x3011 || name.charAt(j) == 0xff09 || name.charAt(j) == ')')
                    sb.append((char) 0xfe36);
                else
                    sb.append(name.charAt(j));
                // Skipping the newline after the last character avoids a trailing empty line.
                if (j < name.length() - 1)
                    sb.append('\n');
            }
            mStationNames[i] = sb.toString();
        }
    }

    private void updateStationConvertView(int position, View convertView) {
        TextView sequence = convertView.findViewById(R.id.sequence);
        TextView name = convertView.findViewById(R.id.name);
        ImageView car = convertView.findViewById(R.id.car);
        ImageView carCount = convertView.findViewById(R.id.car_count);
        // Bus markers exist only in the monitor state; the wait and dispatch states hide both
        // images.
        if (mMonitorType != MonitorType.MonitorType) {
            car.setVisibility(View.INVISIBLE);
            carCount.setVisibility(View.INVISIBLE);
        } else {
            if (mStationCarMap.indexOfKey(position) > -1) {
                car.setVisibility(View.VISIBLE);
                int count = mStationCarMap.get(position);
                // A single bus shows no count; two buses show the digit-2 image, and three or more
                // show the digit-3 image.
                if (count > 1) {
                    carCount.setImageResource(count > 2 ? R.drawable.svg_real_time_bus_digital_3 : R.drawable.svg_real_time_bus_digital_2);
                    carCount.setVisibility(View.VISIBLE);
                } else {
                    carCount.setVisibility(View.INVISIBLE);
                }
            } else {
                car.setVisibility(View.INVISIBLE);
                carCount.setVisibility(View.INVISIBLE);
            }
        }
        // The sequence label is 1-based, while positions are 0-based.
        sequence.setText(getResources().getString(R.string.real_time_bus_station_sequence_format, position + 1));
        name.setText(mStationNames[position]);
        // Convert views are recycled, so the position is stored in the tag and read when the view
        // is clicked, not captured at bind time.
        name.setTag(position);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer position = (Integer) view.getTag();
                onClickStation(position);
            }
        });

        if (position == mCurrentStation) {
            sequence.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_station_current));
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_station_current));
            // The first and last stations get terminal backgrounds, checked in that order, so a
            // one-station route uses the first-station background.
            if (position == 0)
                sequence.setBackgroundResource(R.drawable.svg_real_time_bus_first_current_station);
            else if (position == mStationNames.length - 1)
                sequence.setBackgroundResource(R.drawable.svg_real_time_bus_end_current_station);
            else
                sequence.setBackgroundResource(R.drawable.svg_real_time_bus_current_station);
        } else {
            sequence.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_station_sequence));
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_station_name));
            if (position == 0)
                sequence.setBackgroundResource(R.drawable.svg_real_time_bus_first_station);
            else if (position == mStationNames.length - 1)
                sequence.setBackgroundResource(R.drawable.svg_real_time_bus_end_station);
            else
                sequence.setBackgroundResource(position < mCurrentStation ? R.drawable.svg_real_time_bus_through_station : R.drawable.svg_real_time_bus_not_through_station);
        }
    }

    /**
     * Scrolls only when the strip is wider than the viewport.
     */
    private void scrollTo() {
        int count = mStationNames.length;
        int screenWidth = mStationScrollView.getWidth();
        int scrollWidth = mStationItemWidth * count;
        if (scrollWidth > screenWidth) {
            int stationCount = screenWidth / mStationItemWidth;
            // Puts the current station about two slots from the right edge: with 80 px items and a
            // 400 px viewport, 5 stations fit, so current 10 gives (10-5+2)*80 = 560, and current
            // 2 gives a negative value that is clamped to 0.
            int scrollSegment = (mCurrentStation - stationCount + 2) * mStationItemWidth;
            int cX = mStationScrollView.getScrollX();
            int aX = scrollSegment < 0 ? 0 : scrollSegment;
            if (aX != cX) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and later, the scroll is animated over 300 ms by calling scrollTo
                    // on each frame; older versions use smoothScrollTo.
                    ValueAnimator anim = ValueAnimator.ofInt(cX, aX);
                    anim.setDuration(300);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            mStationScrollView.scrollTo(value, 0);
                        }
                    });
                    anim.start();
                } else {
                    mStationScrollView.smoothScrollTo(aX, 0);
                }
            }
        }
    }

    /**
     * The casts rely on the adapter types set in init.
     */
    private void refresh() {
        ListAdapter adapter = (ListAdapter) mStationGridView.getAdapter();
        MultiListAdapter monitorAdapter = (MultiListAdapter) mMonitorGridView.getAdapter();
        adapter.notifyDataSetChanged();
        monitorAdapter.notifyDataSetChanged();
    }

    /**
     * Carries the line, direction and station of one request, and is passed back on success so
     * callers can compare it against the current state.
     */
    static class Requester {
        String name;
        boolean up;
        int station;

        Requester(String name, boolean up, int station) {
            this.name = name;
            this.up = up;
            this.station = station;
        }

        interface Callback {
            void onSuccess(Requester requester, Response response);

            void onFailed();
        }

        /**
         * Sends the serialized Request as the "request" form field in a byte-array POST to
         * Url.carMonitor(), queued with what set to 0.
         */
        void request(final Callback callback) {
            Request request = new Request();
            request.add(false, name, up, station);
            com.yolanda.nohttp.rest.Request<byte[]> r = NoHttp.createByteArrayRequest(Url.carMonitor(), RequestMethod.POST);
            r.add("request", request.toString());
            Queue.queue().add(0, r, new OnResponseListener<byte[]>() {
                @Override
                public void onStart(int what) {

                }

                @Override
                public void onSucceed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                    Response r = new Response(response.get());
                    // A reply counts as success only when it parses to exactly one non-null
                    // message; any other parse result goes to onFailed.
                    if (r.messages.size() == 1 && r.messages.get(0) != null) {
                        callback.onSuccess(Requester.this, r);
                    } else {
                        callback.onFailed();
                    }
                }

                @Override
                public void onFailed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                    callback.onFailed();
                }

                @Override
                public void onFinish(int what) {

                }
            });
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Initial data came from the constructor, so the first poll waits the normal delay instead
        // of running at once.
        scrollTo();
        mScheduler = new Scheduler();
        mScheduler.execute(kTime, mTimerCallBack);
    }

    @Override
    protected void onRemove() {
        super.onRemove();

        // Cancelling and nulling the scheduler stops polling; any in-flight poll callback sees
        // null and neither applies its result nor re-arms.
        if (mScheduler != null) {
            mScheduler.cancel();
            mScheduler = null;
        }
    }

    @Override
    protected void onContextPause() {
        super.onContextPause();

        // Pausing stops polling the same way as removal.
        if (mScheduler != null) {
            mScheduler.cancel();
            mScheduler = null;
        }
    }

    @Override
    protected void onContextResume() {
        super.onContextResume();

        // Any leftover scheduler is replaced. The immediate onTimer call fetches fresh data at
        // once, and that poll's callbacks arm later ticks on the new scheduler.
        if (mScheduler != null) {
            mScheduler.cancel();
            mScheduler = null;
        }

        mScheduler = new Scheduler();
        onTimer();
    }

    /**
     * Ordinals index mMonitorTypeItems and serve as view types, so the declaration order must stay
     * aligned with that array.
     */
    private enum MonitorType {
        WaitType, MonitorType, DispatchType
    }
}
