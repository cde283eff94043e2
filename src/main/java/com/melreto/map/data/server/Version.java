/*
 * Polls the server for three version numbers (announcement, metro, android) and passes each fresh
 * result to the registered callbacks. start() creates a Scheduler whose first run calls fetch().
 * Each response ends in onSuccess or onFailed, and both schedule the next fetch on the same
 * Scheduler, so the chain runs until stop() drops it. A response that arrives after stop() still
 * updates the fields and notifies callbacks, but it schedules nothing.
 */
package com.melreto.map.data.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.tool.Scheduler;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import protoc.server.Protoc;

public class Version {
    public interface Callback {
        void onCallback(Version version);
    }

    public int announcement;
    public int metro;
    public int android;

    /**
     * This is non-null only between start() and stop(); onSuccess and onFailed check it to decide
     * whether to keep polling.
     */
    private Scheduler            mScheduler = null;
    /**
     * Callbacks are notified in insertion order, and remove() drops the first entry equal to its
     * argument.
     */
    private List<Version.Callback> mCallbacks;

    public Version() {
        announcement = 0;
        metro = 0;
        android = 0;

        mCallbacks = new ArrayList<>();
    }

    public void add(Version.Callback callback) {
        mCallbacks.add(callback);
    }

    public void remove(Version.Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Repeated calls while running do nothing, so each Version has at most one polling chain.
     */
    public void start() {
        if (mScheduler == null) {
            mScheduler = new Scheduler();
            mScheduler.execute(0, new Scheduler.OnCallBack() {
                @Override
                public void onTimer() {
                    fetch();
                }
            });
        }
    }

    public void stop() {
        if (mScheduler != null) {
            mScheduler.cancel();
            mScheduler = null;
        }
    }

    private void onFailed() {
        // After stop() nothing is scheduled; else the same scheduler is reused.
        if (mScheduler == null)
            return;
        // The retry argument is 5 * 60 * 1000 = 300000, shorter than the 60 * 60 * 1000 = 3600000
        // used after a success.
        mScheduler.execute(5 * 60 * 1000, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                fetch();
            }
        });
    }

    private void onSuccess(Protoc.Version object) {
        announcement = object.getAnnouncement();
        metro = object.getMetro();
        android = object.getAndroid();

        // Callbacks receive this object itself, so they see the three fields already updated.
        for (int i=0;i<mCallbacks.size();i++)
            mCallbacks.get(i).onCallback(this);

        if (mScheduler == null)
            return;
        mScheduler.execute(60 * 60 * 1000, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                fetch();
            }
        });
    }

    private void fetch() {
        Request<byte[]> request = NoHttp.createByteArrayRequest(Url.version());
        Queue.queue().add(0, request, new OnResponseListener<byte[]>() {
            @Override
            public void onStart(int what) {}

            @Override
            public void onSucceed(int what, Response<byte[]> response) {
                // An empty body, or a protobuf parse error after Native.decode2, leaves object
                // null and takes the same retry path as an HTTP failure.
                byte[] data = response.get();
                Protoc.Version object = null;
                if (data != null && data.length > 0) {
                    data = Native.decode2(data);
                    try {
                        object = Protoc.Version.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }

                if (object != null)
                    onSuccess(object);
                else
                    Version.this.onFailed();
            }

            @Override
            public void onFailed(int what, Response<byte[]> response) {
                Version.this.onFailed();
            }

            @Override
            public void onFinish(int what) {}
        });
    }
}
