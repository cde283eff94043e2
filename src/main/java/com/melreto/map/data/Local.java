/*
 * Bundles four data objects from the line, location, transfer and rline packages; every field
 * stays null until initialize builds each one from the given Context.
 */
package com.melreto.map.data;

import android.content.Context;

public class Local {
    public com.melreto.map.data.rline.Local localOfRline;
    public com.melreto.map.data.location.History historyOfLocation;
    public com.melreto.map.data.line.History historyOfLineQuery;
    public com.melreto.map.data.transfer.History historyOfTransfer;

    /**
     * MainActivity calls this inside its splash Task, before any tab view that receives this
     * object is built.
     */
    public void initialize(Context context) {
        historyOfLineQuery = new com.melreto.map.data.line.History(context);
        historyOfLocation = new com.melreto.map.data.location.History(context);
        historyOfTransfer = new com.melreto.map.data.transfer.History(context);
        localOfRline = new com.melreto.map.data.rline.Local(context);
    }
}
