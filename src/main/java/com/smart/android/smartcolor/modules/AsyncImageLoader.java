/*
 * Returns bitmaps for list positions: if the memory lookup finds one, the callback gets it at
 * once; otherwise a shared three-thread pool runs getBitmapFromUrl and posts the result back
 * through a Handler. The loader implementation and its soft-reference map are static, so every
 * instance shares them and whichever cache settings were applied last. The pool is static too, and
 * startThreadPoolIfNecessary rebuilds it if it was never created or was shut down; the constructor
 * calls it before any download can run.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader
{
    public interface ImageCallback
    {
	void onImageLoaded(Bitmap imageDrawable, int position);
    }

    private final static LoaderImpl impl;
    static
    {
	final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	impl = new LoaderImpl(cache);
    }

    private static ExecutorService sExecutorService;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this loader, and every asynchronous callback runs on that thread.
     */
    private final Handler handler = new Handler();

    public AsyncImageLoader(Context context)
    {
	startThreadPoolIfNecessary();
	boolean cache = true;
	String imgCacheDir = context.getCacheDir().getAbsolutePath();
	setCache2File(cache);
	setCachedDir(imgCacheDir);
    }

    public void setCache2File(boolean flag)
    {
	impl.setCache2File(flag);
    }

    public void setCachedDir(String cacheDir)
    {
	impl.setCachedDir(cacheDir);
    }

    public static void startThreadPoolIfNecessary()
    {
	if (sExecutorService == null || sExecutorService.isShutdown() || sExecutorService.isTerminated())
	{
	    sExecutorService = Executors.newFixedThreadPool(3);
	}
    }

    // 如果缓存过就会直接返回图片，否则异步线程会查询网络
    // 注意: 给的 callback 可能为 null
    public void downloadImage(String imageUrl, int imagePosition, boolean isCache, ImageCallback callback)
    {
	downloadImage(imageUrl, imagePosition, true, isCache, callback);
    }

    public void downloadImage(String imageUrl, int position, boolean isDiskOk, boolean isMemery,
	    ImageCallback callback)
    {
	Bitmap bitmap = impl.getBitmapFromMemory(imageUrl, isMemery);
	// On a hit the callback runs synchronously on the calling thread; on a miss it runs later
	// through handler, after the pool task finishes.
	if (bitmap != null)
	{
	    if (callback != null)
	    {
		callback.onImageLoaded(bitmap, position);
	    }
	}
	else
	{
	    sExecutorService.submit(() ->
	    {
		final Bitmap bitmap2 = impl.getBitmapFromUrl(imageUrl, isDiskOk, isMemery);
		handler.post(() ->
		{
		    if (callback != null)
		    {
			callback.onImageLoaded(bitmap2, position);
		    }
		});
	    });
	}
    }

    public void preLoadNextImage(String next, int position)
    {
	// With a null callback the loaded bitmap is not handed to anyone; only the loader's own
	// handling of the load remains.
	downloadImage(next, position, true, null);
    }

}
