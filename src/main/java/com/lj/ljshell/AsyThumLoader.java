/*
 * Loads thumbnails off the main thread through a process-wide singleton. display shows a cached
 * bitmap at once; otherwise it shows a loading image and queues a decode on one background thread.
 * load reads the embedded cover picture for type 2 or decodes the file itself, picks a
 * power-of-two sample size from the image bounds, and decodes. The result is cached by path and
 * posted to the main thread, where it is shown only if the view still carries that path as its
 * tag; delInstance stops the executor, clears the cache and drops the singleton.
 */
package com.lj.ljshell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载缩略图：后台线程解码，主线程显示，带内存缓存。type 2 为音频(取内嵌封面)，其他按图片解码
 */
public class AsyThumLoader {
    private static AsyThumLoader sInstance = null;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The capacity counts bitmap bytes, so the cache holds up to 8 MiB of decoded pixels and
     * evicts the least recently used entries beyond that.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized AsyThumLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AsyThumLoader();
        }
        return sInstance;
    }

    public static synchronized void delInstance() {
        if (sInstance != null) {
            // Queued loads are discarded; a load already running may still finish and post its
            // bitmap.
            sInstance.mExecutor.shutdownNow();
            sInstance.mCache.evictAll();
            sInstance = null;
        }
    }

    public void display(final String path, final ImageView view, final int width, final int height, final int type) {
        // The tag marks the latest request for this view and is checked before any background
        // result is shown.
        view.setTag(path);
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(R.drawable.ic_audio_loading);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = load(path, width, height, type);
                // Failed decodes are not cached, so a later display call tries again.
                if (bmp == null) return;
                // LruCache is synchronized, so the background thread can insert while the main
                // thread reads.
                mCache.put(path, bmp);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 列表行被复用时不再显示旧的缩略图
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String path, int width, int height, int type) {
        try {
            byte[] data = null;
            if (type == 2) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    data = retriever.getEmbeddedPicture();
                } finally {
                    retriever.release();
                }
                // Audio with no embedded picture yields no thumbnail.
                if (data == null) return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            decode(path, data, opts);
            int sample = 1;
            // Doubles the sample size while the halved image still covers the requested size; for
            // a 4000x3000 image and a 200x200 request this gives 8 (500x375), because 16 would
            // give a height of 187.
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            return decode(path, data, opts);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options opts) throws IOException {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
        // The stream is closed even if decoding throws.
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }
}
