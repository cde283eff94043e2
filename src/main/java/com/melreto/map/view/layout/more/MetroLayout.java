/*
 * Screen that inflates the more_metro layout. Its setup step does nothing else.
 */
package com.melreto.map.view.layout.more;

import android.content.Context;

import com.melreto.map.R;
import com.melreto.map.view.layout.Layout;

public class MetroLayout extends Layout {

    public MetroLayout(Context context) {
        super(context, R.layout.more_metro);
        init(context);
    }

    private void init(Context context) {

    }
}
