// Stand-in for the AMap search SDK (stubs/amap), written from the app's calls.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Place;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's POI keyword search, with only the members the app calls. It
 * searches the place list (all of it in Shanghai, city code 021) offline: a place matches when its
 * name contains the keyword. Results come in list order, one page of the query's page size at its
 * page number (from 0), on the main looper with code 1000; no match is an empty page.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private String keyword;
        private String city;
        private int pageSize = 20;
        private int pageNum;
        private boolean cityLimit;

        /**
         * The category is not used by the stand-in: the place list has none.
         */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }
    }

    private Query query;
    private OnPoiSearchListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public Query getQuery() {
        return query;
    }

    public void searchPOIAsyn() {
        final ArrayList<PoiItem> page = new ArrayList<>();
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        boolean shanghai = query.city == null || query.city.isEmpty() || query.city.equals("021") || query.city.startsWith("上海");

        if (keyword.length() > 0 && (shanghai || !query.cityLimit)) {
            List<Place> matches = new ArrayList<>();
            for (Place place : Place.all()) {
                if (place.name.contains(keyword))
                    matches.add(place);
            }
            int from = query.pageNum * query.pageSize;
            for (int i = Math.max(from, 0); i < matches.size() && i < from + query.pageSize; i++) {
                Place place = matches.get(i);
                page.add(new PoiItem(place.name, place.district, new LatLonPoint(place.latitude, place.longitude)));
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPoiSearched(new PoiResult(page), 1000);
            }
        });
    }
}
