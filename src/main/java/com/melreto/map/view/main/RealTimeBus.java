/*
 * Shows the user's saved bus stations as a list with the next arrival time for each, and keeps
 * local line-name data current through RlsUpdate. On each resume, a Requester sends one POST
 * covering every saved station. The replies are stored by position in Result slots, and timeString
 * reads them when the list rows are drawn. Tapping a row sends a request for that one station and
 * opens a LineLayout. Search, remove and clear open another screen or a confirm dialog. Each of
 * these actions first calls lock() and gives up if that fails, and each of its outcomes calls
 * unlock().
 */
package com.melreto.map.view.main;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.protobuf.GeneratedMessageV3;
import com.melreto.map.R;
import com.melreto.map.data.Local;
import com.melreto.map.data.rline.History;
import com.melreto.map.data.rline.Request;
import com.melreto.map.data.rline.Response;
import com.melreto.map.data.rline.RlsUpdate;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.view.layout.realtime.LineLayout;
import com.melreto.map.view.layout.realtime.LineSearch;
import com.melreto.map.view.list.ListAdapter2;
import com.melreto.map.view.other.ConfirmDialog;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.OnResponseListener;

import java.util.List;

import protoc.Protoc;

public class RealTimeBus extends Layout {
    /**
     * Pairs one saved station with the reply message for it; message stays null until a batch
     * reply fills that slot.
     */
    static class Result {
        public History.Station station;
        public GeneratedMessageV3 message;

        public Result(History.Station station) {
            this.station = station;
            this.message = null;
        }
    }

    /**
     * Holds one Result per station, in the same order as the list it was built from, because
     * replies are matched back to stations by index.
     */
    static class Requester {
        public Result[] results;

        Requester(List<History.Station> stations) {
            results = new Result[stations.size()];
            for (int i = 0; i < stations.size(); i++) {
                results[i] = new Result(stations.get(i));
            }
        }

        interface Callback {
            void onSuccess(Result[] results);

            void onFailed();
        }

        /**
         * Builds one Request with an entry per station, identified by sequence when known and by
         * name otherwise, and posts it once. The first argument is false here, unlike the
         * single-station request in onClick.
         */
        void request(Callback callback) {
            Request request = new Request();
            for (int i = 0; i < results.length; i++) {
                History.Station station = results[i].station;
                if (station.sequence > -1) {
                    request.add(false, station.line, station.up, station.sequence);
                } else {
                    request.add(false, station.line, station.up, station.name);
                }
            }
            com.yolanda.nohttp.rest.Request<byte[]> req =
                    NoHttp.createByteArrayRequest(Url.carMonitor(), RequestMethod.POST);
            req.add("request", request.toString());
            Queue.queue().add(0, req, new OnResponseListener<byte[]>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                    // Messages are assigned by position, so message i belongs to the station in
                    // results[i]. A reply with no messages is reported as a failure, just like a
                    // network error.
                    com.melreto.map.data.rline.Response rResponse = new com.melreto.map.data.rline.Response(response.get());
                    if (rResponse.messages.size() > 0) {
                        for (int i = 0; i < rResponse.messages.size(); i++) {
                            results[i].message = rResponse.messages.get(i);
                        }
                        callback.onSuccess(results);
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

    /**
     * mStations is the shared favorites list from local history; every row position below indexes
     * into its list.
     */
    private Local mLocal;
    private MapLayout mMapLayout;
    private History.Stations mStations;
    private ScrollView mContentScrollView;
    private ListView mListView;
    private View mFavoriteLayout;
    private View mHintView;
    private RlsUpdate mRlsUpdate;

    public RealTimeBus(Context context, Local local, MapLayout mapLayout, RlsUpdate rlsUpdate) {
        super(context, R.layout.main_real_time_bus);
        init(local, mapLayout, rlsUpdate);
    }

    private void init(Local local, MapLayout mapLayout, RlsUpdate rlsUpdate) {
        mLocal = local;
        mMapLayout = mapLayout;
        mStations = mLocal.localOfRline.history.stations;
        // No batch request is outstanding yet; onResume starts one only while this is null.
        mRequester = null;
        mRlsUpdate = rlsUpdate;

        mContentScrollView = findViewById(R.id.content);
        mListView = findViewById(R.id.list);
        mFavoriteLayout = findViewById(R.id.favorite_layout);
        mHintView = findViewById(R.id.hint);
        // Line-name updates received from mRlsUpdate are merged into the local line data, after
        // the current local version has been reported to it; the new version is reported back.
        mRlsUpdate.setCallback(new RlsUpdate.Callback() {
            @Override
            public void onCallback(Protoc.NameSet set) {
                mLocal.localOfRline.lines.update(getContext(), set);
                onVersion(set.getVersion());
            }
        });
        // Reported after the callback is set, so that an update answering this version has a
        // handler.
        mRlsUpdate.localVersion(mLocal.localOfRline.lines.getVersion());

        View searchView = findViewById(R.id.search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearch();
            }
        });
        View clearMyFavoriteView = findViewById(R.id.clear_my_favorite);
        clearMyFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearMyFavorite();
            }
        });
        // The adapter does no storage: the count and row contents come straight from
        // mStations.list, so a notify is enough to redraw after the list or mResults changes.
        mListView.setAdapter(new ListAdapter2(getContext(), R.layout.real_time_bus_station_collect_item, new ListAdapter2.Adapter() {
            @Override
            public int getCount() {
                return mStations.list.size();
            }

            @Override
            public void updateView(int position, View view) {
                RealTimeBus.this.updateView(position, view);
            }

            @Override
            public void onClick(int position) {
                RealTimeBus.this.onClick(position);
            }

            @Override
            public void onLongClick(int position) {
                RealTimeBus.this.onRemoveFavorite(position);
            }
        }));

        // Initial visibility is set here, and the listener registered below keeps it in step with
        // later changes.
        mFavoriteLayout.setVisibility(mStations.list.size() > 0 ? View.VISIBLE : View.GONE);
        mHintView.setVisibility(mStations.list.size() > 0 ? View.GONE : View.VISIBLE);
        mStations.add(new History.OnChangedListener() {
            @Override
            public void onChanged() {
                RealTimeBus.this.onCollectChanged();
            }
        });
    }

    private void onVersion(int version) {
        mRlsUpdate.localVersion(version);
    }

    /**
     * The adapter is only notified when the list is non-empty; an empty list hides the whole
     * favorites layout, so its rows need no refresh.
     */
    private void onCollectChanged() {
        if (mStations.list.size() > 0) {
            mFavoriteLayout.setVisibility(View.VISIBLE);
            mHintView.setVisibility(View.GONE);
            ListAdapter2 adapter = (ListAdapter2) mListView.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            mFavoriteLayout.setVisibility(View.GONE);
            mHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lock stays held for as long as the dialog is open and is released on both confirm and
     * cancel. Position is the row that was long-pressed when the dialog opened.
     */
    private void onRemoveFavorite(final int position) {
        if (!lock()) {
            return;
        }
        new ConfirmDialog(getContext(), new ConfirmDialog.OnListener() {
            @Override
            public void onConfirm() {
                mStations.remove(RealTimeBus.this.getContext(), position);
                unlock();
            }

            @Override
            public void onCancel() {
                unlock();
            }
        }).
                contentText(R.string.confirm_remove_my_favorite_record).
                positiveText(R.string.remove).
                negativeText(R.string.cancel).
                show();
    }

    /**
     * Same lock handling as onRemoveFavorite, but confirming empties all saved stations.
     */
    private void onClearMyFavorite() {
        if (!lock()) {
            return;
        }
        new ConfirmDialog(getContext(), new ConfirmDialog.OnListener() {
            @Override
            public void onConfirm() {
                mStations.clear(RealTimeBus.this.getContext());
                unlock();
            }

            @Override
            public void onCancel() {
                unlock();
            }
        }).
                contentText(R.string.confirm_clear_my_favorite).
                positiveText(R.string.clear).
                negativeText(R.string.cancel).
                show();
    }

    /**
     * Loading dialog for the single-station request in onClick; set to null after a successful
     * reply has been handled.
     */
    private Loading mLoading;

    /**
     * Called only after onClick has checked that the reply holds info with the station's route, so
     * route 0 (up) or route 1 (down) exists. A station saved by name gets its sequence resolved
     * from that route's name list: with names A, B, C and name B, the sequence becomes 1. If no
     * name matches, it stays -1.
     */
    private void onCompleted(int position, com.melreto.map.data.rline.Response response) {
        History.Station station = mStations.list.get(position);
        if (station.sequence == -1) {
            Protoc.Info info = response.info(0);
            Protoc.Route route = info.getRoutes(station.up == true ? 0 : 1);
            for (int i = 0; i < route.getNamesCount(); i++) {
                if (route.getNames(i).equals(station.name)) {
                    station.sequence = i;
                    break;
                }
            }
        }
        // Stores the station again, now carrying any resolved sequence, before the line screen
        // opens.
        mStations.add(getContext(), station);
        LineLayout layout = new LineLayout(getContext(),
                mLocal.localOfRline.history, station.line, station.up, station.sequence, response);
        // The lock taken in onClick is held until the line screen is visible, so no second tap can
        // start another request meanwhile.
        layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
            @Override
            public void onVisible() {
                unlock();
            }
        });
    }

    /**
     * Starts a single-station request with the lock held. The lock is released on network failure,
     * on an unusable reply, or by onCompleted once the line screen shows.
     */
    private void onClick(final int position) {
        if (!lock()) {
            return;
        }
        mLoading = new Loading(getContext());
        mLoading.show();

        History.Station station = mStations.list.get(position);
        Request request = new Request();
        // Same choice as in Requester: sequence when known, otherwise the station name.
        if (station.sequence > -1) {
            request.add(true, station.line, station.up, station.sequence);
        } else {
            request.add(true, station.line, station.up, station.name);
        }
        com.yolanda.nohttp.rest.Request<byte[]> req =
                NoHttp.createByteArrayRequest(Url.carMonitor(), RequestMethod.POST);
        req.add("request", request.toString());
        Queue.queue().add(0, req, new OnResponseListener<byte[]>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                com.melreto.map.data.rline.Response rResponse = new com.melreto.map.data.rline.Response(response.get());
                Protoc.Info info = rResponse.info(0);
                // A reply without info or without the station's route (a down station needs
                // route 1) is treated like a network failure: an error message is shown and the
                // lock is released here, because onCompleted will not run.
                if (info == null || info.getRoutesCount() <= (station.up ? 0 : 1)) {
                    // The failure text is passed to hide, so the loading view ends by showing the
                    // error instead of just closing.
                    mLoading.hide(getResources().getString(R.string.search_failed));
                    unlock();
                } else {
                    mLoading.hide();
                    onCompleted(position, rResponse);
                }
                mLoading = null;
            }

            @Override
            public void onFailed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                mLoading.hide(getResources().getString(R.string.search_failed));
                unlock();
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    /**
     * Fills one row. The time colour is picked by comparing the finished time string with the
     * "soon" resource, so the highlight depends on timeString returning exactly that string.
     */
    private void updateView(int position, View view) {
        TextView lineTextView = view.findViewById(R.id.line);
        TextView stationTextView = view.findViewById(R.id.station);
        TextView directionTextView = view.findViewById(R.id.direction);
        TextView timeTextView = view.findViewById(R.id.time);

        History.Station station = mStations.list.get(position);
        lineTextView.setText(station.line);
        stationTextView.setText(station.name);
        directionTextView.setText(getResources().getString(R.string.real_time_bus_direction_format, station.end));
        String time = timeString(position);
        if (time.equals(getResources().getString(R.string.real_time_bus_monitor_soon))) {
            timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_monitor_soon));
        } else {
            timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.real_time_bus_collect_time));
        }
        timeTextView.setText(time);
    }

    /**
     * The lock is released when the search screen becomes visible.
     */
    private void onClickSearch() {
        if (!lock()) {
            return;
        }
        LineSearch lineSearch = new LineSearch(getContext(), mLocal, mMapLayout);
        lineSearch.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
            @Override
            public void onVisible() {
                unlock();
            }
        });
    }

    /**
     * mRequester is non-null only while a batch request is in flight. mResults holds the last
     * successful batch, or null before any success and after a failure.
     */
    private Requester mRequester;
    private Result[] mResults;

    /**
     * Finds the station's Result by equals, not by position, since the list can change after the
     * batch was sent. It returns "-:-" when there is no batch, no match, no message, an Error
     * message, an empty item list or any other message type.
     */
    private String timeString(int position) {
        if (null == mResults) {
            return "-:-";
        }
        History.Station station = mStations.list.get(position);
        for (int i = 0; i < mResults.length; i++) {
            if (mResults[i].station.equals(station)) {
                if (null == mResults[i].message) {
                    return "-:-";
                }
                if (mResults[i].message instanceof Protoc.Response.Error) {
                    return "-:-";
                } else if (mResults[i].message instanceof Protoc.Response.Monitor) {
                    Protoc.Response.Monitor monitor = (Protoc.Response.Monitor) mResults[i].message;
                    if (monitor.getItemsCount() > 0) {
                        // Only the first item is used. Under 90 s shows the "soon" text; for
                        // example, 89 shows soon, while 90 goes to fmtTime as 1 min with 30 s left
                        // over, giving "2分".
                        int t = monitor.getItems(0).getTime();
                        return t < 90 ? getResources().getString(R.string.real_time_bus_monitor_soon) : fmtTime(t);
                    }
                    break;
                } else if (mResults[i].message instanceof Protoc.Response.Dispatch) {
                    Protoc.Response.Dispatch dispatch = (Protoc.Response.Dispatch) mResults[i].message;
                    if (dispatch.getItemsCount() > 0) {
                        // Dispatch items carry their time as ready-made text, which is shown
                        // unchanged.
                        return dispatch.getItems(0).getTime();
                    }
                    break;
                }
                break;
            }
        }
        return "-:-";
    }

    // Seconds rounded up to whole minutes, at least one; above 60 minutes shows "60+".
    private String fmtTime(int second) {
        // For example, 125 s is 2 min with 5 s left over, so it shows "3分"; 3601 s and more show
        // "60+".
        int minute = second / 60;
        // Any leftover seconds add a whole minute, so 120 s gives 2 and 121 s gives 3. Zero, and
        // negative input that truncates to 0, falls through to the minimum of one minute.
        int rounded = minute + ((second - minute * 60) > 0 ? 1 : 0);
        return rounded > 60 ? "60+" :
                (String.valueOf(rounded > 0 ? rounded : 1) + "分");
    }

    /**
     * Refreshes arrival times on each resume unless a batch is already in flight or there are no
     * saved stations. In that last case the earlier mResults is kept as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null == mRequester && mStations.list.size() > 0) {
            mRequester = new Requester(mStations.list);
            mRequester.request(new Requester.Callback() {
                @Override
                public void onSuccess(Result[] results) {
                    // Clearing mRequester allows the next resume to start a fresh batch. The
                    // adapter is notified on both success and failure so rows switch between times
                    // and "-:-".
                    mResults = results;
                    mRequester = null;
                    ListAdapter2 adapter = (ListAdapter2) mListView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed() {
                    mResults = null;
                    mRequester = null;
                    ListAdapter2 adapter = (ListAdapter2) mListView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
