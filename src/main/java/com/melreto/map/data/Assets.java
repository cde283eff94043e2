/*
 * Reads a packaged asset whole into memory through the Context's asset manager, copying it in 10
 * KB chunks into a growing buffer.
 */
package com.melreto.map.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Assets {

    /**
     * Returns the whole asset, or null when it is missing, empty or cannot be read.
     */
    public static byte[] read(Context context, String assetName) {
        byte[] data = null;
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[10 * 1024];
                // InputStream.read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // An asset of zero bytes leaves data null, the same answer as a missing or
                // unreadable one.
                if (out.size() > 0) {
                    data = out.toByteArray();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
