/*
 * Resolves a picked image Uri to a readable file path. It tries the Uri's own path first, then the
 * media data column, then a copy into the cache, and returns null when all of these fail.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Turns a picked picture's Uri into a file path; content that has no path is copied to the cache.
public class AlbumPhoto {
    public static String handleImgeOnKitKat(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A path from the column is used only if the file can actually be read; otherwise
                // the method falls through to copying.
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (Exception e) {
            Utility.mylog("handleImgeOnKitKat: " + e.getMessage());
        }
        // The timestamp keeps each copy's file name distinct between calls.
        File file = new File(context.getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Utility.mylog("handleImgeOnKitKat: " + e.getMessage());
            return null;
        }
    }
}
