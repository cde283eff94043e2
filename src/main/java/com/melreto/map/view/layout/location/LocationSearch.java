/*
 * Lets the user pick a location in four ways: searching points of interest, taking the map's
 * current position, choosing on the map, or reusing saved history. Typing runs a live search
 * through a Searcher, and its results replace the list only if that Searcher is still the current
 * one. Submitting runs a search under a loading dialog, and the more button fetches the next page
 * into the same list. A picked location is saved to history unless it is "my location", then
 * handed to the OnLocationListener before backPressed. lock/unlock keep actions from overlapping,
 * and mResults is the list the result adapter reads.
 */
package com.melreto.map.view.layout.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melreto.map.R;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Local;
import com.melreto.map.data.Location;
import com.melreto.map.data.location.History;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.ConfirmDialog;
import com.melreto.map.view.other.InputWrapper;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LocationSearch extends Layout {

    /**
     * mylocation is true only for a pick from the my-location entry, whose district is empty.
     */
    public interface OnLocationListener {
        void onLocation(boolean mylocation, Location location);
    }

    /**
     * Wraps one POI query and its paging. Each instance reports every page it fetches to whichever
     * listener was set most recently.
     */
    static class Searcher implements PoiSearch.OnPoiSearchListener {

        /**
         * Page size requested from the service. A page that yields this many usable items shows
         * the more button.
         */
        static int PageSize = 30;

        interface OnCompletedListener {
            void onCompleted(Searcher searcher, List<Location> locations);
        }

        private PoiSearch poiSearch;
        private OnCompletedListener listener;
        /**
         * False while a page request is in flight. onMoreResult requires true, so pages are
         * requested one at a time.
         */
        private boolean completed;

        Searcher(Context context, String title, OnCompletedListener listener) {
            // Keyword query limited to the given city code, starting at page 0.
            PoiSearch.Query query = new PoiSearch.Query(title, "", "021");

            query.setPageSize(PageSize);
            query.setPageNum(0);
            query.setCityLimit(true);

            completed = false;

            this.listener = listener;
            poiSearch = new PoiSearch(context, query);

            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }

        /**
         * Reuses the same query with the page number advanced by one. It replaces the listener so
         * that the new page reaches the caller's append handler.
         */
        void next(OnCompletedListener listener) {
            completed = false;
            this.listener = listener;

            poiSearch.getQuery().setPageNum(poiSearch.getQuery().getPageNum() + 1);
            poiSearch.searchPOIAsyn();
        }

        @Override
        public void onPoiSearched(PoiResult result, int code) {
            String name;
            String district;
            LatLonPoint point;
            List<Location> locations = new ArrayList<>();

            // Only code 1000 is read for items. Any other code still completes with an empty list,
            // so the screen shows the no-result hint and the caller's lock is released.
            if (code == 1000) {
                ArrayList<PoiItem> pois = result.getPois();

                for (int i = 0; i < pois.size(); i++) {
                    PoiItem item = pois.get(i);

                    name = item.getTitle();
                    district = item.getAdName();
                    point = item.getLatLonPoint();

                    // Items missing a title, position or district are dropped, so a full page of
                    // 30 can produce fewer locations.
                    if (name != null && name.length() > 0 && point != null && district != null
                            && district.length() > 0)
                        locations.add(new Location(name, district, new Coord((float) point.getLongitude(), (float) point.getLatitude())));
                }
            }

            // Set before notifying, so the listener already sees this searcher as ready for the
            // next page.
            completed = true;

            listener.onCompleted(this, locations);
        }

        @Override
        public void onPoiItemSearched(PoiItem result, int code) {
        }
    }

    private Searcher mSearcher;

    private OnLocationListener mListener;
    private History mHistory;

    /**
     * Backs the result adapter, which reads this field on every call. An append therefore only
     * needs notifyDataSetChanged, while a replacement needs a new adapter.
     */
    private List<Location> mResults = new ArrayList<>();

    private ListView mSearchListView;
    private ScrollView mContentScrollView;
    private TextView mTitleTextView;
    private View mHintView;
    private TextView mHintTextView;
    private View mClearHistoryView;
    private View mMoreResultView;

    private MapLayout mMapLayout;

    private Loading mLoading;

    public LocationSearch(Context context, Local local, MapLayout mapLayout, OnLocationListener listener) {
        super(context, R.layout.location_search);
        init(local, mapLayout, listener);
    }

    /**
     * With append true, the page is added to mResults and the existing adapter is refreshed. With
     * append false, the list is replaced, a new adapter is installed and the view scrolls back to
     * the top.
     */
    private void listResult(List<Location> results, boolean append) {

        if (append)
            mResults.addAll(results);
        else
            mResults = results;

        mClearHistoryView.setVisibility(GONE);
        mTitleTextView.setText(getResources().getText(R.string.search_result));
        // Uses this page's count, not the total. If 30 raw POIs arrive and 2 are dropped, 28
        // remain and the button hides. An appended empty page also hides it, and the list already
        // shown stays as it was.
        mMoreResultView.setVisibility(results.size() == Searcher.PageSize ? VISIBLE : GONE);

        if (mResults.size() > 0) {
            mTitleTextView.setVisibility(VISIBLE);
            mSearchListView.setVisibility(VISIBLE);
            mHintView.setVisibility(GONE);

            if (append) {
                ListAdapter adapter = mSearchListView.getAdapter();

                if (adapter != null && adapter instanceof com.melreto.map.view.list.ListAdapter)
                    ((com.melreto.map.view.list.ListAdapter) adapter).notifyDataSetChanged();
            } else {
                mSearchListView.setAdapter(new com.melreto.map.view.list.ListAdapter(getContext(),
                        R.layout.location_search_item, new com.melreto.map.view.list.ListAdapter.Adapter() {
                    @Override
                    public int getCount() {
                        return mResults.size();
                    }

                    @Override
                    public void updateView(int position, View view) {
                        Location location = mResults.get(position);
                        TextView name = view.findViewById(R.id.name);
                        TextView district = view.findViewById(R.id.district);

                        name.setText(location.name);
                        district.setText(location.district);
                    }

                    @Override
                    public void onClick(int position) {
                        onResult(position);
                    }
                }));

                if (mContentScrollView.getScrollY() > 0)
                    mContentScrollView.smoothScrollTo(0, 0);
            }

        } else {
            mTitleTextView.setVisibility(GONE);
            mSearchListView.setVisibility(GONE);
            mHintTextView.setText(getResources().getText(R.string.no_search_result));
            mHintView.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows saved locations, or a hint when there are none. The more button is hidden because
     * history is not paged.
     */
    private void listHistory() {
        mMoreResultView.setVisibility(GONE);

        if (mHistory.locations.size() > 0) {
            mTitleTextView.setText(getResources().getText(R.string.search_history));
            mTitleTextView.setVisibility(VISIBLE);
            mSearchListView.setVisibility(VISIBLE);
            mHintView.setVisibility(GONE);
            mClearHistoryView.setVisibility(VISIBLE);

            mSearchListView.setAdapter(new com.melreto.map.view.list.ListAdapter(getContext(),
                    R.layout.location_search_item, new com.melreto.map.view.list.ListAdapter.Adapter() {
                @Override
                public int getCount() {
                    return mHistory.locations.size();
                }

                @Override
                public void updateView(int position, View view) {
                    Location location = mHistory.locations.get(position);
                    TextView name = view.findViewById(R.id.name);
                    TextView district = view.findViewById(R.id.district);

                    name.setText(location.name);
                    district.setText(location.district);
                }

                @Override
                public void onClick(int position) {
                    onHistory(position);
                }
            }));

            if (mContentScrollView.getScrollY() > 0)
                mContentScrollView.smoothScrollTo(0, 0);
        } else {
            mClearHistoryView.setVisibility(GONE);
            mHintTextView.setText(getResources().getText(R.string.no_search_history));
            mTitleTextView.setVisibility(GONE);
            mSearchListView.setVisibility(GONE);
            mHintView.setVisibility(VISIBLE);
        }
    }

    private void init(Local local, MapLayout mapLayout, OnLocationListener listener) {
        mListener = listener;
        mMapLayout = mapLayout;
        mHistory = local.historyOfLocation;

        mSearchListView = findViewById(R.id.search_list);
        mContentScrollView = findViewById(R.id.content);
        mTitleTextView = findViewById(R.id.title);
        mHintView = findViewById(R.id.hint);
        mHintTextView = findViewById(R.id.hint_text);

        mClearHistoryView = findViewById(R.id.clear_history);
        mMoreResultView = findViewById(R.id.more_result);

        mClearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearHistory();
            }
        });
        mMoreResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreResult();
            }
        });

        mSearchListView.setFocusable(false);

        // Typing starts a live prompt search, clearing the input returns to history, and
        // submitting runs a blocking search.
        new InputWrapper(findViewById(R.id.input), new InputWrapper.Watcher() {
            @Override
            public void onTextChanged(String value) {
                onPrompt(value);
            }

            @Override
            public void onClear() {
                LocationSearch.this.onClear();
            }

            @Override
            public void onSearch(String value) {
                LocationSearch.this.onSearch(value);
            }
        });

        View myLocation = findViewById(R.id.my_location);
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyLocation();
            }
        });

        View mapLocation = findViewById(R.id.map_location);
        mapLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapLocation();
            }
        });

        // The screen opens on the history list.
        listHistory();
    }

    /**
     * The lock is held while the dialog is open, and both confirm and cancel release it.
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
            }).contentText(R.string.confirm_clear_search_history).positiveText(R.string.clear)
                    .negativeText(R.string.cancel).show();
        }
    }

    /**
     * The lock is taken and dropped at once, so the tap is ignored while another action holds it.
     * The location is the map's current coordinate with an empty district, and ok does not save it
     * to history.
     */
    private void onMyLocation() {
        if (lock()) {
            unlock();
            ok(true, new Location(getResources().getString(R.string.my_location), "", mMapLayout.coord()));
        }
    }

    /**
     * The lock stays held until the MapLocation layout reports that it is visible.
     */
    private void onMapLocation() {
        if (lock()) {
            MapLocation location = new MapLocation(getContext(), mMapLayout, this, mListener);
            location.add(new VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    /**
     * As in onMyLocation, the lock only gates the tap; ok saves the chosen result to history.
     */
    private void onResult(int position) {
        if (lock()) {
            unlock();
            ok(false, mResults.get(position));
        }
    }

    /**
     * Same gating as onResult; choosing a history entry inserts it into history again through ok.
     */
    private void onHistory(int position) {
        if (lock()) {
            unlock();
            ok(false, mHistory.locations.get(position));
        }
    }

    private void onClear() {
        // A prompt still in flight is dropped, so its late answer can't replace the history.
        mSearcher = null;
        listHistory();
    }

    /**
     * Skipped while locked, as during a submitted search. Each keystroke starts a new Searcher and
     * makes it current. A reply from an older one fails the identity check and is dropped.
     */
    private void onPrompt(String title) {
        if (!islock())
            mSearcher = new Searcher(getContext(), title, new Searcher.OnCompletedListener() {
                @Override
                public void onCompleted(Searcher searcher, List<Location> locations) {
                    if (searcher == mSearcher) {
                        mResults = locations;
                        listResult(locations, false);
                    }
                }
            });
    }

    /**
     * Holds the lock and a loading dialog until the reply arrives. Since onPrompt does nothing
     * while locked, no prompt replaces mSearcher in the meantime.
     */
    private void onSearch(String title) {
        if (lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();

            mSearcher = new Searcher(getContext(), title, new Searcher.OnCompletedListener() {
                @Override
                public void onCompleted(Searcher searcher, List<Location> locations) {
                    if (mLoading != null) {
                        mLoading.hide();
                        mLoading = null;
                    }

                    unlock();

                    listResult(locations, false);
                }
            });
        }
    }

    /**
     * Needs a searcher whose last page has finished. After onClear mSearcher is null and the
     * button does nothing. The next page is appended to mResults rather than replacing it.
     */
    private void onMoreResult() {
        if (mSearcher != null && mSearcher.completed && lock()) {
            mLoading = new Loading(getContext());
            mLoading.show();

            mSearcher.next(new Searcher.OnCompletedListener() {
                @Override
                public void onCompleted(Searcher searcher, List<Location> locations) {
                    if (mLoading != null) {
                        mLoading.hide();
                        mLoading = null;
                    }

                    unlock();

                    listResult(locations, true);
                }
            });
        }
    }

    /**
     * Saves any pick other than my location to history, reports it to the listener, then calls
     * backPressed.
     */
    private void ok(boolean mylocation, Location location) {
        if (!mylocation)
            mHistory.insert(getContext(), location);
        mListener.onLocation(mylocation, location);
        backPressed();
    }
}
