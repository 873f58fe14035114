/*
 * Loads remote images into ImageViews through three tiers: an in-memory map of bitmaps keyed by
 * URL, files in a cache directory named from the URL, and an HTTP download on a five-thread pool.
 * load checks memory and then disk on the caller's thread. On a miss it marks the URL as loading
 * and queues a download, and later calls for the same URL only add their view to the pending
 * action. A decoded download is stored in memory and posted to the main thread, which sets it on
 * every waiting view and drops the action.
 */
package org.soltador.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.soltador.accountrecorder.Utility;
import org.soltador.oauth.HttpClient;
import org.soltador.oauth.Response;

public class ImageLoader {

    /**
     * Set once by getInstance and reused by all later callers.
     */
    private static ImageLoader sInstance;

    public interface IImageLoadListener {
        public void onLoad(String url, Drawable drawable);
    }

    public static final String MSG_CENTER_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AccountRecorder/.cache/msg_center_images";

    /**
     * Groups the views waiting on one URL's download so a single fetch can fill them all.
     */
    public static class ImageViewAction{
        public String url;
        public ArrayList<ImageView> imageViews;
    }

    /**
     * Keyed by URL and guarded by locking on the map itself, since worker threads and the main
     * thread both touch it.
     */
    WeakHashMap<String, ImageViewAction> mLoadAction = new WeakHashMap<String, ImageViewAction>();
    /**
     * View updates are posted here because ImageViews may only be changed on the main thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Memory tier; entries stay until removeImage or clear drops them.
     */
    HashMap<String, Bitmap> mIconCache;
    String mCachePath;
    Context mContext;
    ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
    /**
     * True while a download for the URL is queued or running, false once it has finished, and
     * absent if none was started or it was removed.
     */
    protected HashMap<String, Boolean> mLoadingMap = null;

    public ImageLoader(Context context, String cachePath) {
        mContext = context.getApplicationContext();
        mCachePath = cachePath;
        mIconCache = new HashMap<String, Bitmap>();
        mLoadingMap = new HashMap<String, Boolean>();
    }

    /**
     * Created lazily on the first call, which fixes the cache path to that context's external
     * cache directory, or its internal cache directory when external storage is unavailable;
     * later contexts are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            sInstance = new ImageLoader(context.getApplicationContext(), cacheDir.getAbsolutePath());
        }
        return sInstance;
    }

    /**
     * A URL with no entry counts as not loading.
     */
    public boolean isLoading(String key) {
        return !mLoadingMap.containsKey(key) ? false : mLoadingMap
                .get(key).booleanValue();
    }

    /**
     * Drops every trace of one URL, including the disk file named from the same derived key, so
     * the next load fetches it again.
     */
    public void removeImage(String url){
        mLoadingMap.remove(url);
        mIconCache.remove(url);
        mLoadAction.remove(url);
        String md5 = Utility.getStringMd5(url);
        File file = new File(mCachePath + "/" + md5);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Recycles every cached bitmap, so a view still showing one must get a new image before it
     * draws again; disk files and pending actions are kept.
     */
    public void clear(){
        if (mLoadingMap != null){
            mLoadingMap.clear();
        }
        if (mIconCache != null){
            Collection<Bitmap> values =  mIconCache.values();
            for (Bitmap v : values){
                if (v != null){
                    v.recycle();
                }
            }
            mIconCache.clear();
        }
    }

    /**
     * The first view for a URL creates the action; later views are appended, with no check for
     * duplicates.
     */
    private void addToLoadAction(String url, ImageView imageView){
        synchronized (mLoadAction){
            ImageViewAction imageViewAction = mLoadAction.get(url);
            if (imageViewAction != null){
                imageViewAction.imageViews.add(imageView);
            } else {
                imageViewAction = new ImageViewAction();
                imageViewAction.imageViews = new ArrayList<ImageView>();
                imageViewAction.imageViews.add(imageView);
                mLoadAction.put(url, imageViewAction);
            }
        }
    }

    public void load(final String url, final ImageView imageView) {
        Bitmap bitmap;
        synchronized (mIconCache) {
            bitmap = mIconCache.get(url);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Same file name that download writes to, so a finished download becomes a disk hit on the
        // next call.
        final String md5 = Utility.getStringMd5(url);
        File file = new File(mCachePath + "/" + md5);
        // A disk hit is decoded on the caller's thread; if decoding fails or gives a zero size,
        // the view is left as it is and no download is started.
        if (file.exists()){
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0){
                synchronized (mIconCache) {
                    mIconCache.put(url, bm);
                }
                imageView.setImageBitmap(bm);
            }

        } else {
            // Checking and setting under one lock lets only the first caller queue a download. For
            // example, two loads of one URL before it finishes: the first sets true and queues,
            // the second appends its view and returns.
            synchronized (mLoadingMap) {
                if (isLoading(url)) {
                    addToLoadAction(url, imageView);
                    return;
                } else {
                    mLoadingMap.put(url, true);
                }
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    synchronized (mLoadingMap) {
                        mLoadingMap.put(url, true);
                    }
                    // The first caller's view joins the action here, beside any views added by
                    // later callers while this task was queued.
                    addToLoadAction(url, imageView);
                    final Bitmap bm = download(url, md5);
                    // On failure the views keep their current image, but the flag below is still
                    // reset so a later load retries.
                    if (bm != null){
                        synchronized (mIconCache) {
                            mIconCache.put(url, bm);
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final ImageViewAction imageViewAction;
                                synchronized (mLoadAction){
                                    imageViewAction = mLoadAction.get(url);
                                }
                                if (imageViewAction != null) {
                                    for (ImageView iv : imageViewAction.imageViews) {
                                        iv.setImageBitmap(bm);
                                    }
                                    // Clearing and removing the action means a later load of this
                                    // URL starts a fresh set of views.
                                    imageViewAction.imageViews.clear();
                                }
                                synchronized (mLoadAction){
                                    mLoadAction.remove(url);
                                }
                            }
                        });

                    }
                    // Reset whether or not the download succeeded.
                    synchronized (mLoadingMap) {
                        mLoadingMap.put(url, false);
                    }
                }
            };
            mThreadPool.execute(r);
        }
    }



    /**
     * Buffers the whole response and decodes it, then writes it to disk if it decoded and the
     * cache directory exists or could be created. Returns null on any exception.
     */
    public Bitmap download(String url, String md5) {
        try {
            boolean pathOk = true;
            File dir = new File(mCachePath);
            if (!dir.exists()){
                // If the directory can't be created, the image is still returned but not written
                // to disk.
                pathOk = dir.mkdirs();
            }
            HttpClient httpClient = new HttpClient();
            Response response = httpClient.get(url);
            InputStream inputStream = response.asStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                int n;
                byte[] buffer = new byte[1024];
                // Reading the whole body first allows the same bytes to be both decoded and saved.
                while ((n = inputStream.read(buffer)) > 0){
                    byteArrayOutputStream.write(buffer, 0, n);
                }
            } finally {
                inputStream.close();
            }

            byte[] data = byteArrayOutputStream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Only bytes that decoded into a bitmap are saved, so a response that is not an image
            // never becomes a disk hit.
            if (pathOk && bitmap != null){
                File file = new File(mCachePath + "/" + md5);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(data);
                } finally {
                    fileOutputStream.close();
                }
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
