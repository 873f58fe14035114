/*
 * Wraps a remote cloud-disk HTTP API in one stateful object. Most calls build a PostParameter
 * array, post it through the shared HttpClient, parse the JSON reply and copy its err_code and
 * err_msg into mErrorCode and mErrorMessage. A token from the login call, or from setToken, must
 * be in place first, because every later request sends mToken. Most replies also carry a dologid
 * that replaces mDOLOGID, so each request sends the id returned by the one before. Failures print
 * a stack trace and return false, -1, null or an empty list instead of throwing.
 */
package org.soltador.api.sinavdisk;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.soltador.oauth.HttpClient;
import org.soltador.oauth.PostParameter;
import org.soltador.oauth.Response;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sina VDisk OpenAPI client
 */
public class VDiskAPI {

    private static final String TAG = "SinaVDiskClient";

    private static final boolean DEBUG = false;

    /**
     * APP_KEY is sent as the appkey parameter and is also part of the signed string, while
     * APP_SECRET is used only as the HMAC key in getSignature.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Each endpoint picks its action through the m and a query parameters on the same host.
     */
    private static final String GET_TOKEN = "http://openapi.vdisk.me/?m=auth&a=get_token";
    private static final String KEEP_TOKEN = "http://openapi.vdisk.me/?m=user&a=keep_token";
    private static final String LIST_DIR = "http://openapi.vdisk.me/?m=dir&a=getlist";
    private static final String UP_LOAD = "http://openapi.vdisk.me/?m=file&a=upload_file";
    private static final String CREATE_DIR = "http://openapi.vdisk.me/?m=dir&a=create_dir";
    private static final String GET_DIR_ID = "http://openapi.vdisk.me/?m=dir&a=get_dirid_with_path";
    private static final String DELETE_FILE = "http://openapi.vdisk.me/?m=file&a=delete_file";
    private static final String GET_FILE_INFOF = "http://openapi.vdisk.me/?m=file&a=get_file_info";

    /**
     * Sent as the token parameter by every call except the login itself; the login sets it to null
     * when it throws.
     */
    private String mToken;
    /**
     * Starts empty and is replaced by the dologid of successful replies, so requests carry the
     * previous reply's id; calls that don't send it still advance it.
     */
    private String mDOLOGID = "";
    private HttpClient mHttpClient = new HttpClient();

    /**
     * Both keep the err_code and err_msg of the last reply that parsed; a call that fails before
     * parsing leaves the values from an earlier call.
     */
    private int mErrorCode;
    private String mErrorMessage;

    public VDiskAPI() {
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Builds a lowercase hex HMAC-SHA256 of src, keyed with APP_SECRET; both strings become bytes
     * in the platform default charset.
     */
    public static String getSignature(String src) throws Exception {
        // Get an HMAC-SHA256 key from the raw key bytes
        byte[] keyBytes = APP_SECRET.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HMACSHA256");

        // Get an HMAC-SHA256 Mac instance and initialize with the signing key
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(signingKey);

        // Compute the hmac on input data bytes
        byte[] rawHmac = mac.doFinal(src.getBytes());

        // Convert raw bytes to Hex
        BigInteger hmac = new BigInteger(1, rawHmac);
        String hexBytes = hmac.toString(16);
        // BigInteger drops leading zero bytes, so zeros are prepended until the length is twice
        // the 32-byte MAC, which is 64 characters; for example, a MAC starting 0x0a prints 63
        // characters and gets one "0".
        while (hexBytes.length() < rawHmac.length * 2) {
            hexBytes = "0" + hexBytes;
        }

        return hexBytes;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }


    /**
     * @param userWeibo   sina account or not
     */
    public boolean getToken(String account, String password, boolean userWeibo) {

        // Returns true only when the reply has err_code 0 and every data field below parses; the
        // token is stored only in that case.
        try {

            PostParameter[] parameters = new PostParameter[6];
            parameters[0] = new PostParameter("account", account);
            parameters[1] = new PostParameter("password", password);
            parameters[2] = new PostParameter("appkey", APP_KEY);
            // The same millisecond timestamp string has to go both into the time parameter and
            // into the signed string.
            String time = String.valueOf(System.currentTimeMillis());
            parameters[3] = new PostParameter("time", time);

            // The signed string names the four fields in alphabetical order, with the raw account
            // and password values in it.
            String sigStr = String.format("account=%s&appkey=%s&password=%s&time=%s", account, APP_KEY, password, time);
            String signature = getSignature(sigStr);

            parameters[4] = new PostParameter("signature", signature);
            // userWeibo picks the app_type value, "sinat" when true and "local" when false.
            if(userWeibo) {
                parameters[5] = new PostParameter("app_type", "sinat");
            } else {
                parameters[5] = new PostParameter("app_type", "local");
            }
            Response res = mHttpClient.post(GET_TOKEN,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {
                // uid, time and appkey are read with throwing getters, so a reply missing any of
                // them ends in the catch, which clears mToken and returns false.
                JSONObject data = json.getJSONObject("data");
                String token = data.getString("token");
                int uid = data.getInt("uid");
                long timestamp = data.getLong("time");
                String appkey = data.getString("appkey");

                mToken = token;

                return true;
            }

        } catch(Exception e) {
            e.printStackTrace();
            // An exception clears any earlier token, but a non-zero err_code leaves mToken as it
            // was.
            mToken = null;
        }

        return false;
    }

    public boolean createDir(long parent_id, String dirName) {
        try {

            PostParameter[] parameters = new PostParameter[4];
            parameters[0] = new PostParameter("token", mToken);
            parameters[1] = new PostParameter("create_name", dirName);
            // The directory is created under the directory whose id is parent_id; VDiskClient
            // passes 0.
            parameters[2] = new PostParameter("parent_id",parent_id);
            parameters[3] = new PostParameter("dologid", mDOLOGID);

            Response res = mHttpClient.post(CREATE_DIR,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {
                // Every field is read with a throwing getter, so a reply missing one returns false
                // even though err_code was 0.
                JSONObject data = json.getJSONObject("data");
                long dir_id = data.getLong("dir_id");
                String name = data.getString("name");
                long pid = data.getLong("pid");
                long ctime = data.getLong("ctime");
                long ltime = data.getLong("ltime");
                // dologid is read from the top level of the reply, not from data.
                long dologid = json.getLong("dologid");
                mDOLOGID = String.valueOf(dologid);
                return true;
            } else if(err_code == 6) {
                // 6	目录已经存在
                return true;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public ArrayList<VDiskInfo> listDir(long dir_id) {

        Log.i(TAG, "dir_id=" + dir_id);
        // The list is returned even on failure; an exception part-way through the loop returns the
        // entries already added.
        ArrayList<VDiskInfo> result = new ArrayList<VDiskInfo>();
        try {

            // Unlike the other posting calls, this one sends no dologid, yet it still stores the
            // one in the reply.
            PostParameter[] parameters = new PostParameter[2];
            parameters[0] = new PostParameter("token", mToken);
            parameters[1] = new PostParameter("dir_id",dir_id);

            Response res = mHttpClient.post(LIST_DIR,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {

                JSONObject data = json.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("list");
                int count = jsonArray.length();
                for(int i=0; i<count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry with "size" is a file and one with "file_num" (but no "size") is a
                    // directory; entries with neither are dropped.
                    if(jsonObject.has("size")) {
                        // file
                        VDiskFileInfo info = VDiskFileInfo.fromJSONObject(jsonObject);
                        result.add(info);
                    } else if(jsonObject.has("file_num")){
                        // dir
                        VDiskDirInfo info = VDiskDirInfo.fromJSONObject(jsonObject);
                        result.add(info);
                    }
                }

                long dologid = json.getLong("dologid");
                mDOLOGID = String.valueOf(dologid);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public boolean keepToken() {
        try {

            // Confirms the current token with the server; VDiskClient calls it right after login
            // and on its own for autologin.
            PostParameter[] parameters = new PostParameter[2];
            parameters[0] = new PostParameter("token", mToken);
            parameters[1] = new PostParameter("dologid", mDOLOGID);

            Response res = mHttpClient.post(KEEP_TOKEN,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {

                JSONObject data = json.getJSONObject("data");
                long uid = data.getLong("uid");
                // Here dologid is read as an int and stored as its decimal string.
                int doLogId = json.getInt("dologid");
                mDOLOGID = String.valueOf(doLogId);
                return true;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean uploadFile(long dir_id, String path) {

        try {

            String fileName = "";
            // The name is the text after the last '/', so "/sdcard/a/b.db" gives "b.db"; a path
            // without '/' or an empty path sends an empty name.
            if(!TextUtils.isEmpty(path)) {
                int index = path.lastIndexOf('/');
                if(index >= 0) {
                    fileName = path.substring(index+1);
                }

                Log.w(TAG, "fileName=" + fileName);
            }

            PostParameter[] parameters = new PostParameter[5];
            parameters[0] = new PostParameter("token", mToken);
            parameters[1] = new PostParameter("dir_id", dir_id);
            parameters[2] = new PostParameter("cover", "yes");
            parameters[3] = new PostParameter("file", fileName);
            parameters[4] = new PostParameter("dologid", mDOLOGID);
            // The local path goes to postFile apart from the parameters; only the file parameter
            // carries the bare name.
            Response res = mHttpClient.postFile(UP_LOAD,  parameters, path);
            JSONObject json = res.asJSONObject();

            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {
                int doLogId = json.getInt("dologid");
                mDOLOGID = String.valueOf(doLogId);
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches url with a plain HttpURLConnection rather than the shared HttpClient and returns the
     * whole body as a String, or null on any exception.
     */
    public String downloadFile(String url) {

        char [] buff = new char[1024];
        StringBuilder sBuilder = new StringBuilder();
        HttpURLConnection urlConn = null;
        InputStreamReader in = null;
        try {
            URL wiki = new URL(url);
            urlConn= (HttpURLConnection) wiki.openConnection();
            InputStream inStream = urlConn.getInputStream();
            in = new InputStreamReader(inStream);
            int size;
            // read returns -1 at end of stream; every chunk read goes into sBuilder, up to 1024
            // chars at a time.
            while((size = in.read(buff)) >= 0) {
                String s = new String(buff, 0, size);
                sBuilder.append(s);
            }

            in.close();
            return sBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The connection is disconnected on both the success and the failure path.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return null;
    }

    /**
     * The reader is returned open; closing it is left to the caller. Null comes back when get
     * returns null or throws.
     */
    public InputStreamReader getFileReader(String url) {
        try {
            Response res = mHttpClient.get(url);
            if(res != null) {
                return res.asReader();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the server's id for the directory at path, or -1 on any failure.
     */
    public long getDirID(String path) {

        PostParameter[] parameters = new PostParameter[3];
        parameters[0] = new PostParameter("token", mToken);
        parameters[1] = new PostParameter("path", path);
        parameters[2] = new PostParameter("dologid", mDOLOGID);

        try {
            Response res = mHttpClient.post(GET_DIR_ID, parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;
            if(err_code == 0) {
                JSONObject data = json.getJSONObject("data");
                long id = data.getLong("id");
                int doLogId = json.getInt("dologid");
                mDOLOGID = String.valueOf(doLogId);
                return id;
            }  else if(err_code == 3) {
                int doLogId = json.getInt("dologid");
                mDOLOGID = String.valueOf(doLogId);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the body of a GET as a String, or null if the request or conversion throws.
     */
    public String getFileString(String url) {
        String response = null;
        try {
            Response res = mHttpClient.get(url);
            response = res.asString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public boolean deleteFile(long fid) {

        PostParameter[] parameters = new PostParameter[3];
        parameters[0] = new PostParameter("token", mToken);
        parameters[1] = new PostParameter("fid", fid);
        parameters[2] = new PostParameter("dologid",mDOLOGID);

        try {
            Response res = mHttpClient.post(DELETE_FILE,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;

            // mDOLOGID is updated before err_code is checked, so a failed delete still advances
            // it; a reply without dologid returns false even with err_code 0.
            long doLogId = json.getLong("dologid");
            mDOLOGID = String.valueOf(doLogId);
            if(err_code == 0) {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public VDiskFileInfo getFileInfo(long fid) {

        PostParameter[] parameters = new PostParameter[3];
        parameters[0] = new PostParameter("token", mToken);
        parameters[1] = new PostParameter("fid", fid);
        parameters[2] = new PostParameter("dologid",mDOLOGID);

        try {
            Response res = mHttpClient.post(GET_FILE_INFOF,  parameters);
            JSONObject json = res.asJSONObject();
            int err_code = json.getInt("err_code");
            String err_msg = json.getString("err_msg");
            mErrorCode = err_code;
            mErrorMessage = err_msg;

            // As in deleteFile, dologid is stored whatever err_code is, and a missing dologid
            // returns null.
            long doLogId = json.getLong("dologid");
            mDOLOGID = String.valueOf(doLogId);
            if(err_code == 0) {
                JSONObject data = json.getJSONObject("data");
                return VDiskFileInfo.fromJSONObject(data);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
