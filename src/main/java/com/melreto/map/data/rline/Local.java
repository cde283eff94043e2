/*
 * Creates and holds the line-name set and the search history, loading both from local storage when
 * constructed.
 */
package com.melreto.map.data.rline;

import android.content.Context;

public class Local {

    public Lines lines; 

    public History history; 

    public Local(Context context) {
        lines = new Lines(context);
        history = new History(context);
    }

}
