// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp;

public enum RequestMethod {
	GET, POST
}
