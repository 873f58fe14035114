/*
 * Lists Plugin entries with a name, an icon and an update badge, loading icons on background
 * threads. For each bound plugin, getView marks its id in mLoadingMap and starts a
 * PluginIconLoader unless a live icon is in mIconCache. The loader reads a per-id cache file or
 * downloads the icon, stores a weak reference in mIconCache, and posts to the main thread to set
 * the icon and call notifyDataSetChanged. For enabled plugins whose local version is -1 or -2, a
 * PluginLocalVersionLoader fills versionLoc from the package manager. The badge shows when
 * versionLoc is below versionSrv, or for a disabled plugin whose versionLoc is -2.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.oauth.HttpClient;

public class PluginAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<Plugin> mPlugins;
    /**
     * Created on the first icon bind; an id maps to true while its icon load runs and is reset to
     * false when the loader ends.
     */
    protected SparseBooleanArray mLoadingMap = null;
    /**
     * Created by the first loader thread with double-checked locking, hence volatile. It holds
     * weak references, so decoded icons can be reclaimed, and getView treats a cleared reference
     * as a miss and loads again.
     */
    volatile HashMap<Integer, WeakReference<Drawable>> mIconCache;

    public PluginAdapter(Context context, ArrayList<Plugin> plugins){
        mContext = context;
        mPlugins = plugins;
    }

    /**
     * Empties the plugin list and loading marks and recycles every cached bitmap still reachable.
     * Any Plugin.icon or ImageView still holding those drawables must not be drawn afterwards.
     */
    public void clear(){
        if(mPlugins!=null){
            mPlugins.clear();
        }
        if(mLoadingMap!=null){
            mLoadingMap.clear();
        }
        if(mIconCache != null){
            Collection<WeakReference<Drawable>> drawableWeakReferences = mIconCache.values();
            for (WeakReference<Drawable> drawableWeakReference : drawableWeakReferences) {
                if(drawableWeakReference.get() != null){
                    Drawable drawable = drawableWeakReference.get();
                    if(drawable instanceof BitmapDrawable){

                        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                        if(bitmap!=null){
                            bitmap.recycle();
                        }
                    }
                }
            }
            mIconCache.clear();
        }
    }

    public void setPlugins(ArrayList<Plugin> plugins){
        mPlugins = plugins;
    }

    /**
     * Appends only plugins whose name matches no existing entry; removeItems collects the ones to
     * add. Existing entries with an empty name never match. Example: existing [A, B] plus incoming
     * [B, C] appends only C.
     */
    public void addItems(ArrayList<Plugin> plugins){
        ArrayList<Plugin> removeItems = new ArrayList<Plugin>();
        for(Plugin plugin : plugins){
            boolean found = false;
            for(Plugin tmpPlugin : mPlugins){
                if(!TextUtils.isEmpty(tmpPlugin.name) && tmpPlugin.name.equals(plugin.name)){
                    found = true;
                    break;
                }
            }
            if(!found){
                removeItems.add(plugin);
            }
        }
        mPlugins.addAll(removeItems);
    }

    @Override
    public int getCount() {
        return mPlugins.size();
    }

    @Override
    public Plugin getItem(int i) {
        return mPlugins.get(i);
    }

    public ArrayList<Plugin> getPlugins() {
        return mPlugins;
    }

    /**
     * Linear search by id that returns the first match or null. The loaders' main-thread callbacks
     * rely on the null to skip a plugin removed in the meantime.
     */
    public Plugin findItem(int id){
        Plugin plugin = null;
        for(Plugin p : mPlugins){
            if(p.id == id ){
                plugin = p;
                break;
            }
        }
        return plugin;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.plugin_item, null);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.ItemImage);
        TextView textView = (TextView) view.findViewById(R.id.ItemText);
        ImageView newImageView = (ImageView) view.findViewById(R.id.newImage);

        Plugin plugin = mPlugins.get(i);
        textView.setText(plugin.name);

        if(!TextUtils.isEmpty(plugin.iconUrl)){
            if(mLoadingMap == null) {
                mLoadingMap = new SparseBooleanArray();
            }
            boolean isInCache = false;
            // A hit only counts while the weak reference still holds a drawable; the live drawable
            // is copied into plugin.icon so the code below can display it.
            if(mIconCache != null) {
                synchronized (mIconCache) {
                    if(mIconCache.containsKey(plugin.id)) {
                        WeakReference<Drawable> weakReference = mIconCache.get(plugin.id);
                        if(weakReference!=null && weakReference.get() != null){
                            isInCache = true;
                            plugin.icon = weakReference.get();
                        }
                    }
                }
            }

            // The check and the mark happen under one lock, so two binds of the same id start only
            // one loader until that loader clears the mark.
            synchronized (mLoadingMap){
                if(!isInCache && !mLoadingMap.get(plugin.id)){
                    mLoadingMap.put(plugin.id, true);
                    // The loader keeps the ImageView of the row bound now; its main-thread
                    // callback also calls notifyDataSetChanged, which rebinds every row from
                    // plugin.icon.
                    PluginIconLoader loader = new PluginIconLoader(plugin.id, plugin.iconUrl, imageView);
                    loader.start();
                }
            }
        }

        if(plugin.icon != null){
            newImageView.setVisibility(View.GONE);
            if(plugin.enabled) {
                plugin.icon.setColorFilter(null);
                imageView.setImageDrawable(plugin.icon);
                // versionLoc -1 or -2 starts a lookup on every bind until a version is stored. The
                // thread writes versionLoc without notifying the adapter, so the badge shows only
                // on a later bind.
                if(plugin.versionLoc == -1 || plugin.versionLoc == -2){
                    PluginLocalVersionLoader loader = new PluginLocalVersionLoader(plugin);
                    loader.start();
                } else {
                    if(plugin.versionLoc < plugin.versionSrv){
                        newImageView.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                // Disabled plugins show a grey copy and a badge only when versionLoc is -2.
                Drawable greyIcon = Utility.getGreyDrawable(plugin.icon);
                imageView.setImageDrawable(greyIcon);
                if(plugin.versionLoc == -2){
                    newImageView.setVisibility(View.VISIBLE);
                }else {
                    newImageView.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * One thread per load: disk cache first, network second. On every path the mark for mId is
     * reset to false, so a failed load can be retried by a later bind.
     */
    class PluginIconLoader extends Thread{
        protected String mUrl;
        protected ImageView mImageView;
        protected int mId;

        public PluginIconLoader(int id, String iconUrl, ImageView imageView){
            mId = id;
            mUrl = iconUrl;
            mImageView = imageView;
        }

        @Override
        public void run() {
            super.run();
            Log.d("PluginAdapter", "load icon id=" + mId);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Cache files sit in plugin_icon_cache under the app's files directory and are named
            // by plugin id; id 7, for example, is stored as file "7".
            File cacheDir = new File(mContext.getFilesDir(),"plugin_icon_cache");
            if(!cacheDir.exists())cacheDir.mkdirs();
            // Double-checked creation on the adapter's monitor; the volatile field lets other
            // threads see the finished map.
            if(mIconCache == null){
                synchronized (PluginAdapter.this){
                    if(mIconCache == null){
                        mIconCache = new HashMap<Integer,WeakReference<Drawable>>();
                    }
                }
            }
            File cacheFile = new File(cacheDir, String.valueOf(mId));
            if(cacheFile.exists()){
                final Drawable d = Drawable.createFromPath(cacheFile.getAbsolutePath());
                if(d==null){
                    // The file cannot be decoded: drop it and clear the loading mark so a
                    // later bind downloads it again.
                    cacheFile.delete();
                    synchronized (mLoadingMap){
                        mLoadingMap.put(mId, false);
                    }
                    return;

                }
                synchronized (mIconCache){
                    mIconCache.put(mId, new WeakReference<Drawable>(d));
                }
                // Views and the plugin list are only updated from a main-looper Handler, since
                // views may be touched only on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Plugin plugin = findItem(mId);
                        if (plugin != null){
                            plugin.icon = d;
                            if(plugin.enabled){
                                plugin.icon.setColorFilter(null);
                                if(mImageView != null) mImageView.setImageDrawable(plugin.icon);
                            } else {
                                Drawable greyIcon = Utility.getGreyDrawable(plugin.icon);
                                if(mImageView != null) mImageView.setImageDrawable(greyIcon);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });

            } else {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try{
                    HttpClient httpClient = new HttpClient();
                    // The whole response is buffered in memory so the same bytes can be decoded
                    // and then written to disk.
                    inputStream = httpClient.get(mUrl).asStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // read returns -1 at the end of the stream; the loop also stops on a read of 0
                    // bytes.
                    while ((len = inputStream.read(buffer)) > 0){
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // An undecodable payload becomes an IOException, so the shared catch handles
                    // it and no cache file is written.
                    if(bitmap == null){
                        throw new IOException("icon not decodable, id=" + mId);
                    }
                    // The bytes are stored once decoding succeeds, so later loads take the disk path.
                    fileOutputStream = new FileOutputStream(cacheFile);
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                    fileOutputStream.close();
                    final Drawable d = new BitmapDrawable(mContext.getResources(), bitmap);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The icon is cached before the post, so the rebind caused by
                    // notifyDataSetChanged finds it and does not start another load.
                    synchronized (mIconCache){
                        mIconCache.put(mId, new WeakReference<Drawable>(d));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Plugin plugin = findItem(mId);
                            if (plugin != null){
                                plugin.icon = d;
                                if(plugin.enabled){
                                    plugin.icon.setColorFilter(null);
                                    mImageView.setImageDrawable(plugin.icon);
                                } else {
                                    Drawable greyIcon = Utility.getGreyDrawable(plugin.icon);
                                    mImageView.setImageDrawable(greyIcon);
                                }
                            }
                            // Rebinds all rows so other views of this plugin pick up the cached
                            // icon.
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e){
                    // Network, decode and write failures are only logged; the row keeps the image
                    // it already had.
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(fileOutputStream);
                    Utility.closeQuietly(inputStream);
                }
            }
            synchronized (mLoadingMap){
                mLoadingMap.put(mId, false);
            }
        }
    }

    /**
     * Load plugin local version which is installed
     */
    class PluginLocalVersionLoader extends Thread {
        Plugin mPlugin;
        public PluginLocalVersionLoader(Plugin plugin){
            mPlugin = plugin;
        }

        /**
         * Reads the installed package's versionCode into versionLoc on a background thread. If the
         * package is not installed, getPackageInfo throws NameNotFoundException, which is logged,
         * and versionLoc keeps its old value.
         */
        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if(mPlugin != null && !TextUtils.isEmpty(mPlugin.pkgName)){
                PackageManager pm = mContext.getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = pm.getPackageInfo(mPlugin.pkgName, 0);
                    mPlugin.versionLoc = packageInfo.versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
