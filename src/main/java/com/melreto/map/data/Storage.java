/*
 * Reads, writes and deletes whole files in a named subdirectory of the app's private files
 * directory, and creates that subdirectory before any read or write. Failures come back as return
 * values instead of exceptions: false from write and delete, null from read.
 */
package com.melreto.map.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {

    /**
     * Returns filesDir plus separator plus dir, creating any missing parent folders too, or null
     * when the folder is absent and cannot be made; for dir "a/b" both a and a/b are created.
     */
    private static String mkdirs(Context context, String dir) {
        String rootDir = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + dir;
        File rootFile = new File(rootDir);
        if (!rootFile.exists() && !rootFile.mkdirs()) {
            return null;
        }
        return rootDir;
    }

    /**
     * Replaces the whole file with data and returns true only once the write has completed; the
     * stream is closed in finally, and an IOException is logged and gives false.
     */
    public static boolean writeBytes(Context context, String dir, String name, byte[] data) {
        String rootDir = mkdirs(context, dir);
        boolean result = false;
        if (rootDir != null) {
            try {
                FileOutputStream fout = new FileOutputStream(rootDir + File.separator + name);
                try {
                    fout.write(data);
                    result = true;
                } finally {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike the other methods, this builds the path without creating the folder and returns false
     * when the file does not exist or cannot be removed.
     */
    public static boolean delete(Context context, String dir, String name) {
        String path = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + dir + File.separator + name;
        File file = new File(path);
        return file.delete();
    }

    /**
     * Returns null when the folder cannot be made, the file is missing, the file is empty, the
     * read comes up short or an IOException occurs, so an empty file gives null and never an empty
     * array.
     */
    public static byte[] readBytes(Context context, String dir, String name) {
        String rootDir = mkdirs(context, dir);
        byte[] data = null;
        if (rootDir != null) {
            String path = rootDir + File.separator + name;
            File file = new File(path);
            if (file.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(path);
                    try {
                        // For a freshly opened file stream, available gives the bytes left to
                        // read, which is the full file size.
                        int length = fin.available();
                        if (length > 0) {
                            data = new byte[length];
                            // Example: for a 1024-byte file the single read must return 1024, and
                            // any smaller count discards the buffer.
                            if (fin.read(data) != length) {
                                data = null;
                            }
                        }
                    } finally {
                        fin.close();
                    }
                } catch (IOException e) {
                    // A failed read gives no data, not a zero-filled buffer.
                    data = null;
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
