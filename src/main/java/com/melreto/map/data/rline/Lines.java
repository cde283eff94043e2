/*
 * Holds the set of searchable line names as a protobuf NameSet. It is read from app storage, or on
 * first run from the bundled "rline.dat" asset, which is then copied into storage. If neither
 * source yields bytes, or parsing fails, an empty NameSet is used, so getVersion() returns the
 * protobuf default 0 and search() finds nothing. update() replaces the set in memory and rewrites
 * the stored file.
 */
package com.melreto.map.data.rline;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melreto.map.data.Assets;
import com.melreto.map.data.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import protoc.Protoc;

public class Lines {

    private static final String kFileName = "line.dat";

    private static final String kMainDir = "rline";

    private Protoc.NameSet nameSet;

    Lines(Context context) {
        old(context);
        byte[] bytes = Storage.readBytes(context, kMainDir, kFileName);
        if (bytes == null) {
            bytes = Assets.read(context, "rline.dat");
            if (bytes != null) {
                Storage.writeBytes(context, kMainDir, kFileName, bytes);
            }
        }
        if (bytes != null) {
            try {
                nameSet = Protoc.NameSet.parseFrom(bytes);
            } catch (InvalidProtocolBufferException ex) {
                ex.printStackTrace();
            }
        }
        if (nameSet == null) {
            nameSet = Protoc.NameSet.newBuilder().build();
        }
    }

    public void update(Context context, Protoc.NameSet nameSet) {
        this.nameSet = nameSet;
        Storage.writeBytes(context, kMainDir, kFileName, nameSet.toByteArray());
    }

    public int getVersion() {
        return nameSet.getVersion();
    }

    /**
     * Returns every name containing the query, ordered by where the match starts, then shorter
     * first, then alphabetically. For "2", the names "102", "12", "21" and "2" sort as "2" and
     * "21" (index 0, lengths 1 then 2), then "12" (index 1), then "102" (index 2). An empty query
     * matches every name, giving a sort by length.
     */
    public ArrayList<String> search(final String name) {
        ArrayList<String> result = new ArrayList<String>();
        List<String> nameList = nameSet.getNamesList();
        for (String n: nameList) {
            if (n.contains(name)) {
                result.add(n);
            }
        }
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int i1 = s1.indexOf(name);
                int i2 = s2.indexOf(name);
                int v = -1;
                if (i1 < i2) {
                    v = -1;
                } else if (i1 > i2) {
                    v = 1;
                } else if (s1.length() < s2.length()) {
                    v = -1;
                } else if (s1.length() > s2.length()) {
                    v = 1;
                } else {
                    v = s1.compareTo(s2);
                }
                return v;
            }
        });
        return result;
    }

    private void old(Context context) {
    }

}
