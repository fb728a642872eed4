/*
 * getBitmapFromMemory only reads the map. getBitmapFromUrl tries the cache file, downloads when
 * that gives nothing, and puts the result into the shared map. The map is shared with its owner,
 * so every access locks on it. Its soft references let the garbage collector drop bitmaps, which
 * then count as missing. Disk caching needs both setCache2File(true) and setCachedDir.
 */
package com.smart.android.smartcolor.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blankj.utilcode.util.EncryptUtils;
import com.smart.android.smartcolor.api.ApiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// Fetches bitmaps for AsyncImageLoader: from the memory map, the cache folder, or the web.
public class LoaderImpl {
    private final Map<String, SoftReference<Bitmap>> imageCache;
    private boolean cache2File = false;
    private String cachedDir;

    public LoaderImpl(Map<String, SoftReference<Bitmap>> imageCache) {
        this.imageCache = imageCache;
    }

    public void setCache2File(boolean flag) {
        cache2File = flag;
    }

    public void setCachedDir(String cacheDir) {
        this.cachedDir = cacheDir;
    }

    public Bitmap getBitmapFromMemory(String url, boolean isMemoryOk) {
        if (!isMemoryOk || url == null) return null;
        synchronized (imageCache) {
            SoftReference<Bitmap> ref = imageCache.get(url);
            // A cleared soft reference returns null, the same as a missing entry.
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Reads the cached file when disk use is on, else downloads; null when the url gives no picture.
     */
    public Bitmap getBitmapFromUrl(String url, boolean isDiskOk, boolean isMemoryOk) {
        if (Utility.isObjectNull(url)) return null;
        // The cache file is named by the MD5 hex of the url, so the same url always maps to the
        // same file.
        File file = cachedDir == null ? null : new File(cachedDir, EncryptUtils.encryptMD5ToString(url));
        Bitmap bitmap = null;
        if (isDiskOk && cache2File && file != null && file.exists()) {
            // A file that fails to decode leaves bitmap null, so the picture is downloaded again.
            // If the download decodes and disk caching is on, the file is rewritten.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (bitmap == null) {
            // Disk writing depends only on cache2File, not on isDiskOk, so a caller that skips
            // reading the file still refreshes it.
            bitmap = download(url, cache2File ? file : null);
        }
        if (bitmap != null && isMemoryOk) {
            synchronized (imageCache) {
                imageCache.put(url, new SoftReference<>(bitmap));
            }
        }
        return bitmap;
    }

    private Bitmap download(String url, File file) {
        HttpURLConnection conn = null;
        try {
            // ApiUtils.mapUrl turns the given url into the one actually requested; timeouts are 10
            // s to connect and 20 s to read.
            conn = (HttpURLConnection) new URL(ApiUtils.mapUrl(url)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 gives null, and the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = readAll(in);
            }
            // The whole body is buffered so the same bytes can be both decoded and written to the
            // cache file; only bytes that decode to a bitmap are written.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && file != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Utility.mylog("LoaderImpl: " + url + " " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
