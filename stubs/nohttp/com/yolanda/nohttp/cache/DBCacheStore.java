// Stand-in for the NoHttp library, written from the app's calls. Nothing is cached, so the store
// is only the switch the app turns off.
package com.yolanda.nohttp.cache;

import android.content.Context;

public class DBCacheStore {
	public DBCacheStore(Context context) {
	}

	public DBCacheStore setEnable(boolean enable) {
		return this;
	}
}
