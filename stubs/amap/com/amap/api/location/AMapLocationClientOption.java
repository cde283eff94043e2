// Stand-in for the AMap location SDK (stubs/amap), written from the app's calls.
package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's options, with only the members the app calls. The
 * stand-in client reads the last known fix, so none of them changes what it does.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long timeout) {
        return this;
    }
}
