// Stand-in for the NoHttp library, written from the app's calls: the app only receives this type,
// here the answer's header fields.
package com.yolanda.nohttp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Headers extends HashMap<String, List<String>> {
	public Headers(Map<String, List<String>> fields) {
		super(fields);
	}
}
