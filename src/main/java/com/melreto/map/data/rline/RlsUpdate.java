/*
 * Polls the server for the version of the line-name set and downloads a new NameSet when the
 * remote version is higher than the local one. start() creates a Scheduler and queues a version
 * fetch on it with a 0 delay. Each fetch schedules the next one, until stop() drops the scheduler.
 * The owner reports its version through localVersion(); that call and each successful check both
 * run compare(), which fetches the names and passes a parsed set to the Callback. Requests go
 * through the shared Queue with what code 0.
 */
package com.melreto.map.data.rline;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Scheduler;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;

import protoc.Protoc;

public class RlsUpdate {

    /**
     * Remote starts at 0 and local at Integer.MAX_VALUE, so compare() cannot trigger a download
     * until both sides are known. Before localVersion() is called, no remote value exceeds
     * MAX_VALUE; before the first check, 0 exceeds no non-negative local version.
     */
    private int remoteVersion = 0; 

    private int localVersion = Integer.MAX_VALUE;

    private Scheduler mScheduler = null;

    private Callback mCallback = null;

    public interface Callback {
        void onCallback(Protoc.NameSet nameSet);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Calling start() again while running does nothing; after stop(), a new Scheduler is created.
     */
    public void start() {
        if (mScheduler == null) {
            mScheduler = new Scheduler();
            mScheduler.execute(0L, new Scheduler.OnCallBack() {
                @Override
                public void onTimer() {
                    fetchVersion(); 
                }
            });
        }
    }

    /**
     * Nulling mScheduler also ends the polling chain, because both retry paths check it before
     * scheduling again. A request already in flight still completes, and a successful check still
     * runs compare().
     */
    public void stop() {
        if (mScheduler != null) {
            mScheduler.cancel(); 
            mScheduler = null; 
        }
    }

    /**
     * Can be called before or after start(). Comparing at once means a remote version already
     * fetched can start a download immediately.
     */
    public void localVersion(int version) {
        localVersion = version; 
        compare();
    }

    /**
     * Retries the version check after 5 minutes (300000 ms), on the same scheduler; after stop()
     * nothing is scheduled.
     */
    private void onFailed() {
        if (mScheduler == null) {
            return;
        }
        mScheduler.execute(300000L, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                fetchVersion(); 
            }
        });
    }

    /**
     * After a successful check, polls again after one hour (3600000 ms), unless stopped.
     */
    private void onSuccess(int version) {
        remoteVersion = version; 
        compare();
        if (mScheduler == null) {
            return;
        }
        mScheduler.execute(3600000L, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                fetchVersion(); 
            }
        });
    }

    private void onSuccess(Protoc.NameSet nameSet) {
        // With no callback set, a downloaded set is discarded.
        if (mCallback != null) {
            mCallback.onCallback(nameSet);
        }
    }

    private void compare() {
        // Equal versions do not trigger a download; the callback's owner raises localVersion
        // after an update.
        if (remoteVersion > localVersion) {
            fetchNames(); 
        }
    }

    /**
     * Failures here are ignored and nothing retries the download directly. The next hourly version
     * check calls compare() again while the remote version still exceeds the local one.
     */
    private void fetchNames() {
        com.yolanda.nohttp.rest.Request<byte[]> request = NoHttp.createByteArrayRequest(Url.rlsNames());
        Queue.queue().add(0, request, new OnResponseListener<byte[]>() {

            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                byte[] bytes = response.get();
                Protoc.NameSet nameSet = null;
                if (bytes != null && bytes.length > 0) {
                    try {
                        nameSet = Protoc.NameSet.parseFrom(bytes);
                    } catch (InvalidProtocolBufferException ex) {
                        ex.printStackTrace();
                    }
                }
                // Empty or unparsable bodies are dropped silently, so the callback only ever
                // receives a parsed NameSet.
                if (nameSet != null) {
                    onSuccess(nameSet);
                }
            }

            @Override
            public void onFailed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
            }

            @Override
            public void onFinish(int what) {
            }

        });
    }

    private void fetchVersion() {
        com.yolanda.nohttp.rest.Request<byte[]> request = NoHttp.createByteArrayRequest(Url.rlsVersion());
        Queue.queue().add(0, request, new OnResponseListener<byte[]>() {

            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                byte[] bytes = response.get();
                Protoc.Version version = null;
                if (bytes != null && bytes.length > 0) {
                    try {
                        version = Protoc.Version.parseFrom(bytes);
                    } catch (InvalidProtocolBufferException ex) {
                        ex.printStackTrace();
                    }
                }
                // An empty or unparsable version body counts as a failure and takes the same
                // five-minute retry as a network error.
                if (version != null) {
                    onSuccess(version.getVersion());
                } else {
                    // RlsUpdate.this is required: the listener's own onFailed(int, Response) hides
                    // the outer method's name inside this anonymous class.
                    RlsUpdate.this.onFailed();
                }
            }

            @Override
            public void onFailed(int what, com.yolanda.nohttp.rest.Response<byte[]> response) {
                RlsUpdate.this.onFailed();
            }

            @Override
            public void onFinish(int what) {
            }

        });
    }

}
