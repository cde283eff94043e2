/*
 * Downloads a line's details in two stages and reports the result once through OnListener. start
 * requests the info record, which is decoded and parsed into Info. From that record, onFetchInfo
 * sets mCount to the number of route requests and queues one for the up direction and, for UpDown
 * lines, one for down. Each route reply decrements mCount and stores its parsed Route in the
 * shared mDetail. When the count reaches zero, the result is decided from what arrived.
 */
package com.melreto.map.data.line;

import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

public class Fetch {
    public interface OnListener {
        void onSucceed(Detail detail);

        void onFailed();
    }

    private String mName;
    private Detail mDetail;

    private int mCount = 0;
    private OnListener mListener;

    public Fetch(String name, OnListener listener) {
        mName = name;
        mListener = listener;
    }

    public void start() {
        Request<String> request = NoHttp.createStringRequest(Url.lineInfo(mName));
        Queue.queue().add(0, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                byte[] bytes = response.get().getBytes();
                // An empty body counts as failure, the same as a transport error.
                if (bytes != null && bytes.length > 0) {
                    onFetchInfo(bytes);
                } else {
                    mListener.onFailed();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                mListener.onFailed();
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    private void onFetchInfo(byte[] data) {
        data = Native.decode(data);

        mDetail = new Detail();
        // A payload that Info cannot parse ends the fetch with onFailed, and no route requests are
        // made.
        try {
            mDetail.info = new Info(mName, data);
        } catch (RuntimeException e) {
            mListener.onFailed();
            return;
        }

        // mCount is set before any route request is queued so the zero check in onFetchRoute
        // counts every reply; an UpDown line gives 2, so both replies are needed.
        mCount = (mDetail.info.dir == Type.LineDir.UpDown) ? 2 : 1;
        fetchRoute(mName, true);
        if (mDetail.info.dir == Type.LineDir.UpDown) {
            fetchRoute(mName, false);
        }
    }

    private void fetchRoute(String name, boolean up) {
        // The request's what code carries the direction, 0 for up and 1 for down, and the
        // callbacks read it back to pick the field.
        int what = up ? 0 : 1;
        Queue.queue().add(what, NoHttp.createStringRequest(Url.lineDetail(name, up)), new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                onFetchRoute(what == 0, response.get().getBytes());
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                onFetchRoute(what == 0, null);
            }

            @Override
            public void onFinish(int what) {
            }
        });
    }

    private void onFetchRoute(boolean up, byte[] data) {
        // The count drops on every reply, failed or not, so the decision is still made after the
        // last reply even when some requests fail.
        --mCount;

        if (data != null) {
            data = Native.decode(data);
            Route route;
            try {
                route = new Route(data);
            } catch (RuntimeException e) {
                // An unparsable route is treated like a missing one and leaves its field null.
                route = null;
            }
            if (route != null) {
                if (up) {
                    mDetail.up = route;
                } else {
                    mDetail.down = route;
                }
            }
        }

        if (mCount == 0) {
            // Success needs an up route, plus a down route unless the line runs Up only.
            if (mDetail.up != null && (mDetail.info.dir == Type.LineDir.Up || mDetail.down != null)) {
                mListener.onSucceed(mDetail);
            } else {
                mListener.onFailed();
            }
        }
    }
}
