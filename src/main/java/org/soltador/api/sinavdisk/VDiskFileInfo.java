/*
 * Holds one file's metadata, parsed from a JSON object by listDir for entries with "size" and by
 * getFileInfo for its data object.
 */
package org.soltador.api.sinavdisk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VDiskFileInfo extends VDiskInfo{

        public long id;
        public long dir_id;
        public String name;
        public long ctime;
        public long ltime;
        /**
         * Kept as the string the server sends; the numeric byte count is in byteL.
         */
        public String size;
        public String type;
        public String md5;
        public String sha1;
        public int share;
        /**
         * Filled from the JSON key "byte", 0 when absent.
         */
        public long byteL;
        public long length;
        public String thumbnail;
        public String share_url;
        public String s3_url;

        public VDiskFileInfo() {
        }

        @Override
        public boolean isDir() {
            return false;
        }

        /**
         * id, name, dir_id, ctime, ltime, size, type, md5 and url are required and throw
         * JSONException when missing; sha1, share, byte, length and thumbnail fall back to "" or
         * 0.
         */
        public static VDiskFileInfo fromJSONObject(JSONObject jsonObject) throws JSONException {
            long id = jsonObject.getLong("id");
            String name = jsonObject.getString("name");
            long dir_id = jsonObject.getLong("dir_id");
            long ctime = jsonObject.getLong("ctime");
            long ltime = jsonObject.getLong("ltime");
            String size = jsonObject.getString("size");
            String type = jsonObject.getString("type");
            String md5 = jsonObject.getString("md5");
            String sha1 = "";
            if(jsonObject.has("sha1")) {
                sha1 = jsonObject.getString("sha1");
            }
            int share = 0;
            if(jsonObject.has("share")) {
                share = jsonObject.getInt("share");
            }
            long byteL = 0;
            if(jsonObject.has("byte")) {
                byteL = jsonObject.getLong("byte");
            }
            long length = 0;
            if(jsonObject.has("length")) {
                length = jsonObject.getLong("length");
            }
            String thumbnail = "";
            if(jsonObject.has("thumbnail")) {
                thumbnail = jsonObject.getString("thumbnail");
            }
            // url always becomes share_url and is the fallback for s3_url: with "url":"u" and
            // "s3_url":"" both fields end up "u", and with no s3_url key at all s3_url is also
            // "u".
            String url = jsonObject.getString("url"); // 默认
            String s3_url = url;
            if(jsonObject.has("s3_url")) {
                s3_url = jsonObject.getString("s3_url");
                if(TextUtils.isEmpty(s3_url)) {
                    // s3 不存在，还是用默认
                    s3_url = url;
                }
            }

            VDiskFileInfo fileInfo = new VDiskFileInfo();
            fileInfo.id = id;
            fileInfo.dir_id = dir_id;
            fileInfo.name = name;
            fileInfo.ctime = ctime;
            fileInfo.ltime = ltime;
            fileInfo.size = size;
            fileInfo.type = type;
            fileInfo.md5 = md5;
            fileInfo.sha1 = sha1;
            fileInfo.share = share;
            fileInfo.byteL = byteL;
            fileInfo.length = length;
            fileInfo.thumbnail = thumbnail;
            fileInfo.share_url = url;
            fileInfo.s3_url = s3_url;
            return fileInfo;
        }


}
