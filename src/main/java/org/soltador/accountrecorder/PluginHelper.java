/*
 * Keeps the app's plugin catalog in two static lists: built-in entries written in code and
 * extension entries parsed from a JSON list. The JSON list comes from a cached file or, failing
 * that, from the server. initPlugins rebuilds the built-in list under the PluginHelper.class lock
 * and then starts a thread that loads the extension list. buildPlugins merges both lists and marks
 * each entry enabled by whether its package is installed. The launch helpers start in-app entries
 * by explicit component and other packages by launch intent or action. getSyncSourceFromPlugin
 * loads a sync source class straight from a plugin's APK.
 */
package org.soltador.accountrecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.ui.MainActivity;
import org.soltador.accountrecorder.ui.MemberManagerActivity;
import org.soltador.accountrecorder.ui.SelectSyncTypeActivity;
import org.soltador.api.sinavdisk.VDiskAPI;
import org.soltador.api.sinavdisk.VDiskFileInfo;
import org.soltador.api.sinavdisk.VDiskInfo;
import org.soltador.oauth.HttpClient;
import org.soltador.oauth.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginHelper {
	public static final String BAIDUPCS_PLUGIN = "org.soltador.api.baidupcs";
	public static final String KUAIPAN_PLUGIN = "org.soltador.api.kuaipan";
	public static final String BARCODE_PLUGIN = "org.soltador.plugin.capture";
	public static final String SELECT_SYNC_TYPE_ACTION = "org.soltador.accountrecorder.SELECT_SYNC_TYPE";
	/**
	 * Directory under the files dir holding plugins.cfg, the cached raw JSON of the last server
	 * plugin list.
	 */
	public static final String PLUIN_ICON_CACHE_DIR = "plugin_icon_cache";
	
	/**
	 * Starts as the application context; setActivity, and getInstance in one case, replace it
	 * later.
	 */
	protected Context mContext;
	protected Activity mActivity;

	private static PluginHelper sPluginHelper = null;
	/**
	 * Static, so every caller shares it; initPlugins clears and refills this same object, and
	 * getPluginInfo and newPluginInfo read it under the PluginHelper.class lock.
	 */
	protected static ArrayList<Plugin> mBuildInPlugins;
	/**
	 * Stays null until the background loader or buildPlugins assigns it; a failed load can set it
	 * back to null.
	 */
	protected static ArrayList<Plugin> mExtendPlugins;
	protected ArrayList<Plugin> mSupportPlugins;
	/**
	 * True only while startGetPluginsConfig waits for the server response.
	 */
	protected boolean mLoadingPlugins = false;
	
	/**
	 * Stores the application context rather than the caller's, so the singleton does not keep an
	 * Activity alive at first.
	 */
	private PluginHelper(Context context) {
		mContext = context.getApplicationContext();
		initPlugins(context);
	}

	/**
	 * A non-built-in entry with its own url uses it directly; every other entry asks the remote
	 * disk first and falls back to plugin.url when that gives null or empty. For example, a
	 * built-in entry that has a url still goes to the disk first.
	 */
	public static String getDownloadUrl(Plugin plugin) {
		String url;
		
		if (!plugin.buildIn && !TextUtils.isEmpty(plugin.url)) {
			url = plugin.url;
		}else {
			url = PluginHelper.getPluginDownloadUrlFromVDisk(plugin.name, plugin.pkgName);
			if (TextUtils.isEmpty(url)) {
				url = plugin.url;
			}
		}
		return url;
	}

	/**
	 * The null check only covers the first call; initPlugins also starts a loader thread every
	 * time it runs.
	 */
	public static ArrayList<Plugin> getBuildInPlugins(Context context) {
		if (mBuildInPlugins == null) {
			initPlugins(context);
		}
		return mBuildInPlugins;
	}

	/**
	 * Logs in, lists the /update/ directory and returns the s3_url of the first file whose name
	 * starts with pkg. It returns null when no token is kept, no name matches or the detail lookup
	 * fails. All the network calls run on the calling thread.
	 */
	public static String getPluginDownloadUrlFromVDisk(String name, String pkg) {
		{
			String user = "account@mail.example";
			String pwd = "YOUR_PASSWORD";
			VDiskAPI vdisk;
			vdisk = new VDiskAPI();
			vdisk.getToken(user, pwd, true);
			if (vdisk.keepToken()) {
				long parentFileId = vdisk.getDirID("/update/");
				
				ArrayList<VDiskInfo> list = vdisk.listDir(parentFileId);
				// Entries are cast to VDiskFileInfo only after directories are skipped.
				for (VDiskInfo file : list) {
					if (file.isDir()) {
						continue;
					}
					if (!TextUtils.isEmpty(((VDiskFileInfo)file).name)) {
						if (((VDiskFileInfo)file).name.startsWith(pkg)) {
									// The listing entry is replaced by a lookup by id, because
									// s3_url and sha1 are read from that detail result.
									file = vdisk.getFileInfo(((VDiskFileInfo)file).id);
									// A failed lookup ends the search instead of trying later
									// files, so the method returns null.
									if(file == null) {
										break;
									}
									Log.e("PluginHelper", "s3="+((VDiskFileInfo)file).s3_url+",sha="
											+ ((VDiskFileInfo)file).sha1 +",share_url="
											+ ((VDiskFileInfo)file).share_url);
									return ((VDiskFileInfo)file).s3_url;
								}
							}
				}
			}
		}
		return null;
	}
	
	/**
	 * Adds three paid entries in fixed order. initPlugins calls this before initFreePlugins, so
	 * these entries lead the list.
	 */
	private static void initPayPlugins(Context context) {
		Plugin plugin = new Plugin();
		plugin.enabled = false;
		plugin.name = "随拍记";
		plugin.description = "随拍记是一个简单的通过条形码来获取商品信息和通过拍照来记账的软件";
		plugin.pkgName = BARCODE_PLUGIN;
		plugin.url = "http://downloads.example/apk/org.soltador.plugin.capture.apk";
		plugin.icon = context.getResources().getDrawable(R.drawable.barcode);
		plugin.points = 50;
		// action equals the package name here, so the launch helpers reach these entries through
		// their other-package branch.
		plugin.action = plugin.pkgName;
		plugin.versionLoc = -2;
		plugin.versionSrv = 7;
		PluginHelper.mBuildInPlugins.add(plugin);

		plugin = new Plugin();
		plugin.enabled = false;
		plugin.name = "金山快盘";
		plugin.url="http://downloads.example/apk/org.soltador.api.kuaipan_new.apk";
		plugin.description = "通过快盘插件可以将数据备份到金山快盘中";
		plugin.pkgName = KUAIPAN_PLUGIN;
		plugin.icon = context.getResources().getDrawable(R.drawable.kuaipan_icon);
		plugin.action = plugin.pkgName;
		plugin.points = 100;
		PluginHelper.mBuildInPlugins.add(plugin);
		Plugin plugin2 = new Plugin();
		plugin2.enabled = false;
		plugin2.name = "百度网盘";
		plugin2.description = "通过百度网盘插件可以将数据备份到百度网盘中";
		plugin2.url="http://downloads.example/apk/org.soltador.api.baidupcs_new.apk";
		plugin2.pkgName = BAIDUPCS_PLUGIN;
		plugin2.icon = context.getResources().getDrawable(R.drawable.baidupcs);
		plugin2.action = plugin2.pkgName;
		plugin2.points = 100;
			mBuildInPlugins.add(plugin2);
	}
	
	/**
	 * Both entries use this app's own package, so the launch helpers start them by ComponentName
	 * with action as the class name. setAppSates never changes their enabled flag.
	 */
	private static void initFreePlugins(Context context) {
		Plugin plugin = new Plugin();
		plugin.enabled = false;
		plugin.name = "成员管理";
		plugin.description = "管理成员";
		plugin.pkgName = context.getPackageName();
		plugin.icon = context.getResources().getDrawable(
				R.drawable.member_manager);
		plugin.action = MemberManagerActivity.class.getName();
		plugin.points = 0;
		PluginHelper.mBuildInPlugins.add(plugin);
		
		
		plugin = new Plugin();
		plugin.enabled = false;
		plugin.name = "网络备份";
		plugin.versionLoc = -2;
		plugin.versionSrv = 62;
		plugin.description = "网络备份";
		plugin.pkgName = context.getPackageName();
		plugin.icon = context.getResources().getDrawable(R.drawable.network);
		plugin.action = SelectSyncTypeActivity.class.getName();
		plugin.points = 0;
		PluginHelper.mBuildInPlugins.add(plugin);
		
	}

	/**
	 * The list is cleared and refilled in place, so a reference already returned by
	 * getBuildInPlugins sees the new contents.
	 */
	public static void initPlugins(final Context context) {
		synchronized (PluginHelper.class) {
			if (mBuildInPlugins == null) {
				PluginHelper.mBuildInPlugins = new ArrayList<Plugin>();
			} else {
				PluginHelper.mBuildInPlugins.clear();
			}
			
			// Config decides the set: with credits shown, the list holds the three paid entries
			// followed by the two free ones; otherwise it holds only the two free ones.
			Config config = Config.getIntance(context);
			if (!config.isShowCredit()) {
				initFreePlugins(context);
			} else {
				initPayPlugins(context);
				initFreePlugins(context);
			}
		}
		
		// Each call starts a new thread outside the lock. A caller reading mExtendPlugins right
		// after this may still see the old list or null.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadExtendPluginList(context);
			}
		}).start();
	}
	
	/**
	 * Builds the singleton on the first call and reuses it after that. When mContext holds an
	 * Activity from setActivity, this call's context replaces it.
	 */
	public static PluginHelper getInstance(Context context) {
		if (sPluginHelper == null) {
			sPluginHelper = new PluginHelper(context);
		}
		if ((sPluginHelper.mContext instanceof Activity)) {
			sPluginHelper.mContext = context;
		}
		return sPluginHelper;
	}
	
	/**
	 * Sets both fields; getSyncSourceFromPlugin and startGetPluginsConfig then use this Activity
	 * through mContext.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
		mContext = activity;
	}

	/**
	 * Uses the package name as an implicit action, which matches entries whose action equals
	 * pkgName, as newPluginInfo sets it.
	 */
	public void startPluginActivity(Plugin plugin,Bundle bundle){
		Intent intent = new Intent(plugin.pkgName);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	
	/**
	 * Works like startPluginActivityFromResult, except that another package is always started by
	 * an implicit intent for plugin.action, never by its launcher intent. Any exception, such as
	 * no activity handling the action, ends in a toast.
	 */
	public static void startPluginActivityByActionFromResult(Activity activity, Plugin plugin, Bundle bundle, int requestCode) {
		
		try {
			if (activity.getPackageName().equals(plugin.pkgName)) {
				{
					ComponentName compName = new ComponentName(plugin.pkgName, plugin.action);
			        Intent intent = new Intent();
			        intent.setComponent(compName);
			        intent.putExtras(bundle);
			        // An optional "uri" string in the bundle becomes the intent data.
			        if (!TextUtils.isEmpty(bundle.getString("uri"))) {
						Uri uri = Uri.parse(bundle.getString("uri"));
						intent.setData(uri);
					}
			        activity.startActivityForResult(intent, requestCode);
				}
				
			} else {
				Intent intent = new Intent(plugin.action);
				if (intent != null) {
					intent.putExtras(bundle);
				} else {
					intent = new Intent(plugin.action);
					intent.putExtras(bundle);
				}
				if (!TextUtils.isEmpty(bundle.getString("uri"))) {
					Uri uri = Uri.parse(bundle.getString("uri"));
					intent.setData(uri);
				}
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "无法启动插件！", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * For this app's own package, plugin.action is a class name started by explicit component.
	 * Another package uses its launch intent when the package manager has one, else an implicit
	 * intent for plugin.action. Any failure shows a toast.
	 */
	public static void startPluginActivityFromResult(Activity activity, Plugin plugin, Bundle bundle, int requestCode) {
		try {
			if (activity.getPackageName().equals(plugin.pkgName)) {
				{
					ComponentName compName = new ComponentName(plugin.pkgName, plugin.action);
			        Intent intent = new Intent();
			        intent.setComponent(compName);
			        intent.putExtras(bundle);
			        if (!TextUtils.isEmpty(bundle.getString("uri"))) {
						Uri uri = Uri.parse(bundle.getString("uri"));
						intent.setData(uri);
					}
			        activity.startActivityForResult(intent, requestCode);
				}
				
			} else {
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(plugin.pkgName);
				if (intent != null &&  !plugin.pkgName.equals(activity.getPackageName())) {
					intent.putExtras(bundle);
				} else {
					intent = new Intent(plugin.action);
					intent.putExtras(bundle);
				}
				if (!TextUtils.isEmpty(bundle.getString("uri"))) {
					Uri uri = Uri.parse(bundle.getString("uri"));
					intent.setData(uri);
				}
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "无法启动插件！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns null, after printing the stack trace, when the package is not installed; callers
	 * read null as "not installed".
	 */
	public static Plugin getPlugin(Context context, String pkgName) {
		Plugin plugin = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(pkgName, 0);
			plugin = PluginHelper.newPluginInfo(info,
					manager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plugin;
	}

	/**
	 * Searches only the built-in list and returns the first match. For example, passing this app's
	 * own package gives the member-manager entry, because it is added before the network-backup
	 * entry.
	 */
	public Plugin getPluginInfo(String pkg) {
		if (mBuildInPlugins == null) {
			return null;
		}
		synchronized (PluginHelper.class) {
			for (Plugin plugin : mBuildInPlugins) {
				if (plugin.pkgName.equals(pkg)) {
					return plugin;
				}
			}
		}
		return null;
	}

	public static void disableAppState(Context context,
			ArrayList<Plugin> compactArrayList, ArrayList<String> uninstalled) {
		setAppSates(context, compactArrayList, uninstalled, false);
	}

	public static void enableAppState(Context context,
			ArrayList<Plugin> compactArrayList, ArrayList<String> installed) {
		setAppSates(context, compactArrayList, installed, true);
	}
	
	/**
	 * Sets the given flag on each plugin whose package is in the name list; entries in this app's
	 * own package are skipped. Each plugin stops at its first matching name.
	 */
	private static void setAppSates(Context context,
			ArrayList<Plugin> compactArrayList, ArrayList<String> uninstalled,
			boolean enable) {
		String packageName = context.getPackageName();
		for (int i = 0, count = compactArrayList.size(); i < count; i++) {
			Plugin plugin = compactArrayList.get(i);
			for (int j = 0; j < uninstalled.size(); j++) {
				String pkg = uninstalled.get(j);
				if (pkg.equals(plugin.pkgName) && !packageName.equals(plugin.pkgName)) {
					Log.v("PluginHelper", "find "+pkg+","+enable);
					plugin.enabled = enable;
					break;
				}
			}								
		}
	}
	
	/**
	 * Rebuilds the built-in list, appends the extension list, then sets enabled again for every
	 * entry, replacing any value read from JSON. Entries with an empty pkgName, which are
	 * link-only items, are always enabled. Any other entry is enabled only if getPlugin finds its
	 * package installed.
	 */
	public ArrayList<Plugin> buildPlugins(Context context) {
		ArrayList<Plugin> list = new ArrayList<Plugin>();
		PluginHelper.initPlugins(context);
		if (PluginHelper.mBuildInPlugins != null) {
			list.addAll(PluginHelper.mBuildInPlugins);
		}
		if (PluginHelper.mExtendPlugins == null) {
			// the loader just started has not read the list cached by the last fetch yet
			PluginHelper.mExtendPlugins = PluginHelper.getPluginsFromLocal(context);
		}
		if (PluginHelper.mExtendPlugins != null) {
			list.addAll(PluginHelper.mExtendPlugins);
		}
   	  	
   	  	// These are the same Plugin objects held in the static lists, so the new flags also show
   	  	// through getAllPlugins.
   	  	for (Plugin plugin : list) {
   	  		if(TextUtils.isEmpty(plugin.pkgName)) {
   	  			plugin.enabled = true;
   	  			continue;
   	  		}
   	  		Plugin plugin2 = PluginHelper.getPlugin(context, plugin.pkgName);
  			if (plugin2 != null) {
  				plugin.enabled = true;;
  			} else {
  				plugin.enabled = false;
  			}
   	  	}
		return list;
	}
	
	/**
	 * Uses the cached file when it parses and goes to the server only when it does not, so this
	 * path never refreshes an existing cache. enabled is set for installed packages but not
	 * cleared for the others, which keep their JSON value.
	 */
	public static ArrayList<Plugin> loadExtendPluginList(Context context) {
		ArrayList<Plugin> plugins = PluginHelper.getPluginsFromLocal(context);
		if (plugins == null) {
	    	// load extend plugin
	    	plugins = PluginHelper.getPluginsFromServer(context);
	    }
		
		if (plugins != null) {
			for (Plugin plugin : plugins) {
				if (TextUtils.isEmpty(plugin.pkgName)) {
		  			continue;
		  		}
		  		Plugin plugin2 = PluginHelper.getPlugin(context, plugin.pkgName);
				if (plugin2 != null) {
					plugin.enabled = true;
				}
			}
		}
		// Assigned even when both sources fail, which sets the shared list to null.
		mExtendPlugins = plugins;
		return plugins;
	}
	/**
	 * Builds an enabled entry from package data: action and pkgName are the package name and
	 * versionLoc is its versionCode. points comes from the first built-in entry with the same
	 * package. Label and description are set only when present. initPlugins must already have
	 * filled mBuildInPlugins.
	 */
	private static Plugin newPluginInfo(PackageInfo info, PackageManager manager) {
		ApplicationInfo appInfo = info.applicationInfo;
		String label = appInfo.loadLabel(manager).toString();
		Plugin plugin = new Plugin();
		plugin.enabled = true;
		plugin.pkgName = appInfo.packageName;
		plugin.action = plugin.pkgName;
		plugin.versionLoc = info.versionCode;
		synchronized (PluginHelper.class) {
			for(Plugin inPlugin : PluginHelper.mBuildInPlugins) {
				if (inPlugin.pkgName.equals(info.packageName)) {
					plugin.points = inPlugin.points;
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(label)) {
			plugin.name = label;
		}
		CharSequence description = appInfo.loadDescription(manager);
		if (description != null) {
			plugin.description = description.toString();
		}
		plugin.icon = appInfo.loadIcon(manager);
		return plugin;
	}
	
	/**
	 * Keeps non-system packages whose names start with "org.soltador.plugin". For example, the
	 * capture plugin matches, while the two disk plugins under org.soltador.api do not.
	 */
	public static ArrayList<Plugin> getAllInstalledPlugins(Context context) {
		ArrayList<Plugin> plugs = new ArrayList<Plugin>();
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> installed = manager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo item : installed) {
			ApplicationInfo appInfo = item.applicationInfo;
			boolean isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
			if ( isSystem || !appInfo.packageName.startsWith("org.soltador.plugin")) {
				continue;
			}
			Plugin plugin = PluginHelper.newPluginInfo(item,
					manager);
			plugs.add(plugin);
		}

		return plugs;
	}
	
	
	
	/**
	 * Loads the class pkgName + "." + name from the plugin's APK and calls its public (Context)
	 * constructor. It returns null when the package is missing, the signatures differ, the class
	 * or constructor is absent, or the object is not an AbstractSyncSource; all of these are
	 * caught.
	 */
	public ISyncSource getSyncSourceFromPlugin(Context context, String pkgName,
			String name) {
		Plugin plugin = getPlugin(context, pkgName);
		ISyncSource source = null;
		if (plugin != null) {
			try {
				PackageManager pm = context.getPackageManager();
				if (pm.checkSignatures(mContext.getPackageName(), plugin.pkgName)
						!= PackageManager.SIGNATURE_MATCH) {
					throw new SecurityException("Plugin " + plugin.pkgName
							+ " is not signed with the application's certificate");
				}
				ApplicationInfo appinfo = pm.getApplicationInfo(
						plugin.pkgName, 0);
				// load the sync source class from the plugin's APK and build it with a Context
				DexClassLoader loader = new DexClassLoader(appinfo.sourceDir,
						mContext.getFilesDir().getAbsolutePath(), null,
						DexClassLoader.getSystemClassLoader());
				// For example, name "Foo" with KUAIPAN_PLUGIN loads org.soltador.api.kuaipan.Foo.
				Class<?> sourceType = loader.loadClass(pkgName
						+ "." + name);
				if (sourceType != null) {
					Log.v("PluginHelper", "getSyncSource source="
							+ sourceType.toString());
				}
				
				Class<?>[] paramsType = {Context.class};
				
				Constructor<?> con = sourceType.getConstructor(paramsType);
				Object obj = con.newInstance(context);
				System.out.println(obj.getClass().toString());

				source = (AbstractSyncSource)obj;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return source;
	}
	
	/**
	 * Only opens the system uninstall prompt and returns at once; the result is not reported back.
	 */
	public static void uninstallAPK(Activity activity, String pkgName) {  
        Uri packageUri = Uri.parse("package:"+pkgName);  
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);  
        activity.startActivity(uninstallIntent);
	}  
	
	public void onMainActivityStop(MainActivity activity) {
	}
	
	/**
	 * Every object must have id, action, description, enabled, iconUrl, jumpUrl, url, name,
	 * pkgName and points, or a JSONException ends the whole parse. versionSrv is optional. Each
	 * entry is marked as not built in.
	 */
	public static ArrayList<Plugin> parseFromJson(Context context, String str) throws JSONException{
		ArrayList<Plugin> list = new ArrayList<Plugin>();
		JSONArray jsonArray =new JSONArray(str); 
        for(int i=0;i<jsonArray.length();i++){ 
            JSONObject jsonObject=jsonArray.getJSONObject(i); 
            Plugin plugin = new Plugin();
            plugin.id = jsonObject.getInt("id");
            plugin.buildIn = false;
            plugin.action = jsonObject.getString("action");
            plugin.description = jsonObject.getString("description");
            plugin.enabled = jsonObject.getBoolean("enabled");
            plugin.iconUrl = jsonObject.getString("iconUrl");
            plugin.jumpUrl = jsonObject.getString("jumpUrl");
            // A JSON null read with getString comes back as the text "null", which becomes an
            // empty string here.
            if (!TextUtils.isEmpty(plugin.jumpUrl) && plugin.jumpUrl.equals("null")) {
            	plugin.jumpUrl = "";
			}
            plugin.url = jsonObject.getString("url");
            plugin.name = jsonObject.getString("name");
            plugin.pkgName = jsonObject.getString("pkgName");
            if (!TextUtils.isEmpty(plugin.pkgName) && plugin.pkgName.equals("null")) {
            	plugin.pkgName = "";
			}
            plugin.points = jsonObject.getInt("points");
            if (jsonObject.has("versionSrv")) {
            	plugin.versionSrv = jsonObject.getInt("versionSrv");
			}
            // versionLoc is looked up from the installed APK only for entries that name a package.
            if (!TextUtils.isEmpty(plugin.pkgName)){
            	plugin.versionLoc = Utility.getApkVersionCode(context, plugin.pkgName);
            } 
            list.add(plugin);
        }
        return list;
	}
	
	/**
	 * Reads plugins.cfg whole and parses it as UTF-8 JSON. A missing file, a read error or bad
	 * JSON all give null, which loadExtendPluginList takes as a cue to go to the server. Creating
	 * the directory is a side effect.
	 */
	public static ArrayList<Plugin> getPluginsFromLocal(Context context) {
		File dir = new File(context.getFilesDir(), PluginHelper.PLUIN_ICON_CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "plugins.cfg");
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			java.io.ByteArrayOutputStream sb = new java.io.ByteArrayOutputStream();
			int count;
			try {
				// read returns -1 at the end of the file, which stops the loop.
				while ((count = fis.read(buffer)) > 0) {
					sb.write(buffer, 0, count);
				}
			} finally {
				fis.close();
			}
			
			return PluginHelper.parseFromJson(context, sb.toString("UTF-8"));
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Fetches on the calling thread and returns null on any failure. The raw text is cached only
	 * when it parses to at least one plugin, so an empty array leaves the old cache in place.
	 */
	public static ArrayList<Plugin> getPluginsFromServer(Context context) {
		try {
			HttpClient client = new HttpClient();
			Response response = client
					.get("http://downloads.example/api/api.php?"
							+ "method=getPlugins");
			String str = response.asString();
			
			ArrayList<Plugin> plugin = PluginHelper.parseFromJson(context, str);
			if (plugin.size() > 0) {
				File dir = new File(context.getFilesDir(), PluginHelper.PLUIN_ICON_CACHE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, "plugins.cfg");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(str.getBytes());
				} finally {
					fos.close();
				}
			}
			return plugin;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * The result is not stored in mExtendPlugins; only the cache file changes, and the next
	 * initPlugins loader picks it up.
	 */
	public ArrayList<Plugin> startGetPluginsConfig() {
		Log.d(PluginHelper.class.getSimpleName(),"startGetPluginsConfig");
		
		mLoadingPlugins = true;
		ArrayList<Plugin> plugins = PluginHelper.getPluginsFromServer(mContext);
		mLoadingPlugins = false;
		return plugins;
	}

	/**
	 * A new list holding the same Plugin objects; mBuildInPlugins must already be built.
	 */
	public static ArrayList<Plugin> getAllPlugins() {
		ArrayList<Plugin> plugins = new ArrayList<Plugin>();
		plugins.addAll(PluginHelper.mBuildInPlugins);
		if (PluginHelper.mExtendPlugins != null) {
			plugins.addAll(PluginHelper.mExtendPlugins);
		}
		return plugins;
	}

	/**
	 * Splits plugin packages into the two caller lists, which are appended to, not cleared. Each
	 * installed non-system app moves its first matching entry to installed; the entries left over,
	 * except empty names and this app, go to uninstalled. For example, [A, B, ""] with only A
	 * installed gives installed [A] and uninstalled [B].
	 */
	public static void splitPlugin(Context context,
			ArrayList<Plugin> enabledPlugin, ArrayList<String> installed,
			ArrayList<String> uninstalled) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> appList = pm
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		ArrayList<Plugin> googlePlayAvaiblePluginList = new ArrayList<Plugin>();
		googlePlayAvaiblePluginList.addAll(enabledPlugin);
		for (ApplicationInfo config : appList) {
			if ((config.flags & ApplicationInfo.FLAG_SYSTEM)  > 0) {
				continue;
			}
			for (int i = 0; i < googlePlayAvaiblePluginList.size(); i++) {
				Plugin plugin = googlePlayAvaiblePluginList.get(i);
				if (TextUtils.isEmpty(plugin.pkgName)){
					continue;
				}
				if (config.packageName.equals(plugin.pkgName)) {
					
					installed.add(plugin.pkgName);
					// Removing at i and then breaking keeps the index valid. Each app matches one
					// entry, so a package listed twice ends once in installed and once in
					// uninstalled.
					googlePlayAvaiblePluginList.remove(i);
					break;
				}
			}
		}
		String packageName = context.getPackageName();
		for (Plugin plugin : googlePlayAvaiblePluginList) {
			if (TextUtils.isEmpty(plugin.pkgName)){
				continue;
			}
			if (!plugin.pkgName.equals(packageName)) {
				uninstalled.add(plugin.pkgName);
			}
		}
	}

}
