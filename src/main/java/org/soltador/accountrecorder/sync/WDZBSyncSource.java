/*
 * Implements the sync-source contract against an HTTP service reached through WDZBAPI: it uploads
 * JSON snapshots and fetches them back by item id. login reports its outcome through a callback
 * and, on success, fills the uid and profile fields. Every later request sends that uid, so login
 * or getSetting must have set it first. Uploads write the JSON to a file named with the current
 * time before posting it. Downloads look the item up first, then fetch its body by the item's
 * timestamp and gunzip it when possible. Credentials and profile live in the app database, and
 * errors are reported through the base class's mErrorCode and mLastErrorMsg.
 */
package org.soltador.accountrecorder.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Entity;
import org.soltador.accountrecorder.data.HttpResult;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.LoginActivity;
import org.soltador.http.HttpRequestManager;
import org.soltador.http.IHttpResponse;
import org.soltador.http.WDZBAPI;
import org.soltador.http.WDZBRequest;
import org.soltador.oauth.HttpException;
import org.soltador.oauth.MD5Util;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.oauth.PostParameter;
import org.soltador.oauth.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDZBSyncSource extends AbstractSyncSource implements IBackupHelper {

	/**
	 * Database setting keys that getSetting, saveSetting and resetSetting use for credentials and
	 * profile.
	 */
	public static final String WDZB_NAME = "wdzb_name";
	public static final String WDZB_PWD = "wdzb_pwd";
    public static final String WDZB_NAME_SYNC = "wdzb_name_sync";
    public static final String WDZB_PWD_SYNC = "wdzb_pwd_sync";
	public static final String WDZB_UID = "wdzb_uid";
    public static final String WDZB_HEAD = "wdzb_head";
    public static final String WDZB_SEX = "wdzb_sex";
    public static final String WDZB_SUMMARY = "wdzb_summary";


	/**
	 * The server-side user id set by login or getSetting; it is sent as the uid parameter in every
	 * request.
	 */
	private String mUid = "";
	private String mHead = "";
	private int mSex = 0;
	private String mSummary="";

	public WDZBSyncSource(Context context) {
		super(context);
	}
	
	@Override
	public void setPassword(String password) {
		// Applies MD5 twice, so mPassword holds the double hash. getSetting loads the stored hash
		// straight into mPassword without hashing it again.
		mPassword = MD5Util.MD5Encode(password);
		mPassword = MD5Util.MD5Encode(mPassword);
	}

	@Override
	public boolean login(final ILoginListener lisenter) throws OAuthInvalidTokenException{
		
		// The callback fills the profile fields and notifies the listener.
		WDZBAPI.login(mUserName, mPassword, new WDZBRequest(new IHttpResponse<HttpResult>() {

			@Override
			public void onResponse(HttpResult retObj) {
				if(retObj != null && retObj.code == 0) {
					// 登录成功
					// success
					try {
						// Fields are read in order uid, head, summary, sex. A missing one throws
						// JSONException and leaves it and the later fields unchanged, yet login is
						// still reported as a success.
						mUid = retObj.data.getString("uid");
						mHead = retObj.data.getString("head");
						mSummary = retObj.data.getString("summary");
						mSex = retObj.data.getInt("sex");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					notifyLoginResult(lisenter, true, retObj.msg);
				} else {
					// null: the server could not be reached or answered no JSON
					mErrorCode = retObj == null ? Sync.NETWORK_ERROR : Sync.VALIDATE_ERROR;
					mLastErrorMsg = retObj == null ? null : retObj.msg;
					notifyLoginResult(lisenter, false, mLastErrorMsg);
				}
				
			}
			
		}));
		
		// Always returns false; callers learn the outcome only from the listener.
		return false;
	}

	@Override
	public void close() {
		
	}

	@Override
	public ArrayList<SyncItem> getSyncItems() throws OAuthInvalidTokenException{
		HttpRequestManager httpRequestManager = WDZBAPI.getInstance();
		PostParameter[] params = new PostParameter[] {
			new PostParameter("uid", mUid),
		};
		
		try {
			// A blocking post. A non-OK response, a nonzero code or any caught exception ends in
			// null, not in an empty list.
			Response response = httpRequestManager.syncPost("http://api.example/syncdata/getAll", params);
			if(response != null && response.isOk()) {
				JSONObject ret = response.asJSONObject();
				int code = ret.getInt("code");
				if(code == 0) {
					// success
					ArrayList<SyncItem> items = new ArrayList<SyncItem>();
					JSONArray datas = ret.getJSONArray("data");
					for(int i=0; i<datas.length(); i++) {
						JSONObject data = datas.getJSONObject(i);
						// Entity.createFromJson maps each array element onto a SyncItem by
						// reflection; its reflective exceptions are caught below.
						SyncItem item = (SyncItem) Entity.createFromJson(SyncItem.class, data);
						items.add(item);
					}
					return items;
				}
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
			
		return null;
	}

	@Override
	public SyncItem getSyncItem(String key) throws OAuthInvalidTokenException{
		HttpRequestManager httpRequestManager = WDZBAPI.getInstance();
		PostParameter[] params = new PostParameter[] {
			new PostParameter("uid", mUid),
			new PostParameter("id", key)
		};
		
		try {
			// Returns the item whose timestamp getSyncData uses, or null on any failure.
			Response response = httpRequestManager.syncPost("http://api.example/syncdata/get", params);
			if(response != null && response.isOk()) {
				JSONObject ret = response.asJSONObject();
				int code = ret.getInt("code");
				if(code == 0) {
					// success
					JSONObject data = ret.getJSONObject("data");
					SyncItem item = (SyncItem) Entity.createFromJson(SyncItem.class, data);
					return item;
				}
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean putSyncItem(SyncItem syncItem) throws OAuthInvalidTokenException{
		return false;
	}
	@Override
	public boolean putSyncData(String key, String json) throws OAuthInvalidTokenException{
		HttpRequestManager httpRequestManager = WDZBAPI.getInstance();
		PostParameter[] params = new PostParameter[] {
			new PostParameter("uid", mUid),
		}; 
		
		try {
			File filesDir = new File(BackupAndRestore.SYNC_RECORD_DIR);
			if(!filesDir.exists()) {
				filesDir.mkdirs();
			}
			// The key argument is not used here. The file goes into SYNC_RECORD_DIR, named by
			// System.currentTimeMillis(), so a call at 1700000000000 ms writes 1700000000000.json.
			String destName = filesDir.getAbsolutePath()+"/"+System.currentTimeMillis()+".json";
			File destFile = new File(destName);
			FileOutputStream fos = null;
			try {  
	            fos = new FileOutputStream(destFile);  
	            fos.write(json.getBytes());
	            // Closing and then nulling fos stops closeQuietly in the finally block from
	            // closing it a second time. After a write error, closeQuietly does the close
	            // instead.
	            fos.close();  
	            fos = null;
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            return false;
	        } finally {
	            Utility.closeQuietly(fos);
	        }  

			Response response = httpRequestManager.syncPostFile("http://api.example/syncdata/upload_new", params, destName);
			if(response != null && response.isOk()) {
				JSONObject ret = response.asJSONObject();
				int code = ret.getInt("code");
				// On success the server's msg is kept in mLastErrorMsg; a nonzero code becomes
				// mErrorCode.
				if(code == 0) {
					// success
					mLastErrorMsg = ret.getString("msg");
					return true;
				} else {
					mErrorCode = code;
				}
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return false;
	}
	


	@Override
	public String getSyncData(String key) throws OAuthInvalidTokenException{
		// The item lookup supplies the timestamp sent as time. If the lookup fails, null is
		// returned and no download is tried.
		SyncItem item = getSyncItem(key);
		if(item == null) {
			return null;
		}
		HttpRequestManager httpRequestManager = WDZBAPI.getInstance();
		PostParameter[] params = new PostParameter[] {
			new PostParameter("uid", mUid),
			new PostParameter("time", item.timestamp)
		}; 
		
		try {
			Response response = httpRequestManager.syncPost("http://api.example/syncdata/download_new", params);
			if(response != null && response.isOk()) {
				InputStream inputStream = response.asStream();
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				int len =0;
				try {
					// The whole body is read into memory in 1024-byte chunks before decoding.
					while((len=inputStream.read(buffer))>0){  
						baos.write(buffer,0,len);  
					}  
				} finally {
					inputStream.close();  
				}
				byte[] result = baos.toByteArray();
				//解压
				try {
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(result));
					while((len=gzis.read(buffer))>0){
						sb.write(buffer,0,len);
					}
					gzis.close();
					return sb.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					return new String(result);
				}
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached after a non-OK response or an HTTP or IO error; it falls back to the data field
		// from getSyncItem.
		return item.data;
	}
	
	@Override
	public int getLastError() {
		return mErrorCode;
	}
	
	@Override
	public String getLastErrorMessage() {
		return mLastErrorMsg;
	}

	@Override
	public boolean deleteData(String key) throws OAuthInvalidTokenException{
		// Posting to the main looper lets the toast show even when this is called from a worker
		// thread. Nothing is deleted, and the method returns false.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mContext, "暂不支持删除", Toast.LENGTH_LONG).show();
				
			}
		});
		return false;
	}

	@Override
	public boolean autoLogin(String token) throws OAuthInvalidTokenException{
		// Ignores the token and starts a password login with the stored credentials and a listener
		// that does nothing. The result is false whatever the login outcome.
		login(new ILoginListener(){

			@Override
			public void onLoginSuccess() throws RemoteException {
				
				
			}

			@Override
			public void onLoginFailure(String reason) throws RemoteException {
				
				
			}

			@Override
			public IBinder asBinder() {
				
				return null;
			}});
		return false;
	}

	@Override
	public void getSetting(boolean sync) {
		// The sync flag is ignored here and in saveSetting and resetSetting; one key set serves
		// both modes.
		DB db = DB.getInstance(mContext);
		String name = db.getSetting(WDZB_NAME);
		String password = db.getSetting(WDZB_PWD);
		String uid = db.getSetting(WDZB_UID);
		String head = db.getSetting(WDZB_HEAD);
		String sex = db.getSetting(WDZB_SEX);
		String summary = db.getSetting(WDZB_SUMMARY);
		mUserName = name;
		mPassword = password;
		mUid = uid;
		mHead = head;
		try {
			// A missing or non-numeric sex setting throws, and the catch leaves mSex unchanged.
			mSex = Integer.parseInt(sex);
		} catch(Exception e) {
			e.printStackTrace();
		}
		mSummary = summary;
	}

	@Override
	public void resetSetting(boolean sync) {
		DB db = DB.getInstance(mContext);
		db.removeSetting(WDZB_NAME);
		db.removeSetting(WDZB_PWD);
	    db.removeSetting(WDZB_UID);
	    db.removeSetting(WDZB_HEAD);
	    db.removeSetting(WDZB_SEX);
	    db.removeSetting(WDZB_SUMMARY);
	}

	@Override
	public void saveSetting(boolean sync) {
		DB db = DB.getInstance(mContext);
		db.addOrReplace(WDZB_NAME, mUserName);
		db.addOrReplace(WDZB_UID, mUid);
		db.addOrReplace(WDZB_PWD, mPassword);
		db.addOrReplace(WDZB_HEAD, mHead);
		// sex is stored as text and parsed back by getSetting.
		db.addOrReplace(WDZB_SEX, String.valueOf(mSex));
		db.addOrReplace(WDZB_SUMMARY, mSummary);
	}

    @Override
    public void showOAuthUI(final Activity activity, boolean isSync, int requestCode) {
        // Runs on the UI thread so it can be called from a worker thread. It uses startActivity,
        // so requestCode and isSync go unused and no result comes back.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "登录己过期，请重新登录!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("username", mUserName);
                intent.putExtra("justForAuth", true);
                activity.startActivity(intent);
            }
        });
    }

    public String getUid() {
		return mUid;
	}
	public String getHead() {
		return mHead;
	}
	
	public void setHead(String head) {
		mHead = head;
	}

	public int getSex() {
		return mSex;
	}
	public String getSummary() {
		return mSummary;
	}

	@Override
	public int getSyncType() {
		return Sync.TYPE_WDZB;
	}

	@Override
	public boolean isBind() {
		// 云手记中不需要绑定的概念
		return false;
	}

	@Override
	public void bind() {

	}

	/**
	 * Returns the stored user name; it is null until set by setUserName or getSetting.
	 */
	@Override
	public String getName() {
		return mUserName;
	}

	@Override
	public void unBind() {

	}

}
