/*
 * Keeps the most recent transfer searches, newest first and at most 50, and saves them through
 * Storage as a protobuf message in the file "transfer.dat" under the "history" directory. The
 * constructor loads the file into Transfer objects. insert() and clear() change the list and then
 * rewrite the whole file through build(), which converts the list back to protobuf in the same
 * order. The public list can be read directly, but changes made to it are only saved by the next
 * insert() or clear().
 */
package com.melreto.map.data.transfer;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.data.Coord;
import com.melreto.map.data.Location;
import com.melreto.map.data.Storage;

import java.util.ArrayList;

public class History {
    private static final String kFileName = "transfer.dat";
    private static final String kMainDir = "history";
    private static final int    kMaxSize = 50;

    /**
     * Transfer is a non-static inner class, and its copy constructor shares the same Location
     * objects rather than copying them.
     */
    public class Transfer {
        public boolean startIsMyLocation;
        public boolean endIsMyLocation;

        public Location startLocation;
        public Location endLocation;

        public Transfer() {}

        public Transfer(Transfer transfer) {
            startIsMyLocation = transfer.startIsMyLocation;
            endIsMyLocation = transfer.endIsMyLocation;
            startLocation = transfer.startLocation;
            endLocation = transfer.endLocation;
        }

        /**
         * Compares both flags, and both locations through Location.equals; insert() relies on this
         * to find an earlier entry for the same search. The argument must be a Transfer, since it
         * is cast directly.
         */
        @Override
        public boolean equals(Object object) {
            Transfer transfer = (Transfer) object;
            return startIsMyLocation == transfer.startIsMyLocation &&
                    endIsMyLocation == transfer.endIsMyLocation &&
                    startLocation.equals(transfer.startLocation) &&
                    endLocation.equals(transfer.endLocation);
        }
    }

    public ArrayList<Transfer> transfers = new ArrayList<>();

    public History(Context context) {
        byte[] data = Storage.readBytes(context, kMainDir, kFileName);
        try {
            // A missing file parses as an empty message and gives no transfers. A corrupt file
            // throws before the loop, so the list stays empty and the next store() overwrites the
            // file.
            com.melreto.map.data.History.Transfers transfers = com.melreto.map.data.History.Transfers.parseFrom(data != null ? data : new byte[0]);
            for (int i=0;i<transfers.getTransfersCount();i++) {
                com.melreto.map.data.History.Transfer transfer = transfers.getTransfers(i);
                Transfer t = new Transfer();
                t.startIsMyLocation = transfer.getStartIsMyLocation();
                t.endIsMyLocation = transfer.getEndIsMyLocation();
                com.melreto.map.data.History.Location startLocation = transfer.getStartLocation();
                com.melreto.map.data.History.Location endLocation = transfer.getEndLocation();

                // Rebuilds the app's Location and Coord from the stored name, district, longitude
                // and latitude, mirroring what build() writes.
                t.startLocation = new Location(startLocation.getName(), startLocation.getDistrict(), new Coord(startLocation.getCoord().getLongitude(), startLocation.getCoord().getLatitude()));
                t.endLocation = new Location(endLocation.getName(), endLocation.getDistrict(), new Coord(endLocation.getCoord().getLongitude(), endLocation.getCoord().getLatitude()));

                this.transfers.add(t);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves an equal earlier entry to the front instead of adding a duplicate. For example, with
     * 50 stored entries and a new search, nothing matches, the last entry is dropped to make 49,
     * and the new one goes in at index 0 to make 50. Re-inserting an existing search removes it
     * first, leaving 49, so no other entry is dropped.
     */
    public void insert(Context context, Transfer transfer) {
        // The copy stops later changes to the caller's Transfer fields from altering the stored
        // entry, though the Location objects are still shared.
        transfer = new Transfer(transfer);
        transfers.remove(transfer);

        while (transfers.size() >= kMaxSize)
            transfers.remove(transfers.size() - 1);
        transfers.add(0, transfer);

        // Every change rewrites the whole file.
        store(context);
    }

    public void clear(Context context) {
        transfers.clear();
        store(context);
    }

    /**
     * Builds one protobuf Transfer for each entry in list order, so the constructor reloads the
     * list in the same newest-first order.
     */
    private byte[] build() {
        com.melreto.map.data.History.Transfers.Builder transfers = com.melreto.map.data.History.Transfers.newBuilder();
        for (int i=0;i<this.transfers.size();i++) {
            Transfer transfer = this.transfers.get(i);
            com.melreto.map.data.History.Transfer.Builder b = com.melreto.map.data.History.Transfer.newBuilder();

            b.setStartIsMyLocation(transfer.startIsMyLocation);
            b.setEndIsMyLocation(transfer.endIsMyLocation);

            com.melreto.map.data.History.Location.Builder location = com.melreto.map.data.History.Location.newBuilder();
            com.melreto.map.data.History.Coord.Builder coord = com.melreto.map.data.History.Coord.newBuilder();
            coord.setLongitude(transfer.startLocation.coord.longitude);
            coord.setLatitude(transfer.startLocation.coord.latitude);

            location.setName(transfer.startLocation.name);
            location.setDistrict(transfer.startLocation.district);
            location.setCoord(coord.build());

            b.setStartLocation(location.build());

            // The same variables take new builders here for the end location.
            location = com.melreto.map.data.History.Location.newBuilder();
            coord = com.melreto.map.data.History.Coord.newBuilder();
            coord.setLongitude(transfer.endLocation.coord.longitude);
            coord.setLatitude(transfer.endLocation.coord.latitude);

            location.setName(transfer.endLocation.name);
            location.setDistrict(transfer.endLocation.district);
            location.setCoord(coord.build());

            b.setEndLocation(location.build());

            transfers.addTransfers(b.build());
        }

        return transfers.build().toByteArray();
    }

    private void store(Context context) {
        Storage.writeBytes(context, kMainDir, kFileName, build());
    }
}
