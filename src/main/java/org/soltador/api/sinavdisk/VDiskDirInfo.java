/*
 * Holds a directory entry parsed from one JSON object, which listDir builds for entries that have
 * "file_num" but no "size".
 */
package org.soltador.api.sinavdisk;

import org.json.JSONException;
import org.json.JSONObject;

public class VDiskDirInfo extends VDiskInfo{

        public long id;
        public String name;
        public long filenum;
        public long dirnum;

        public VDiskDirInfo() {
        }

        @Override
        public boolean isDir() {
            return true;
        }

        /**
         * All four keys id, name, file_num and dir_num are required; a missing one throws
         * JSONException, which makes listDir stop and return the entries gathered so far.
         */
        public static VDiskDirInfo fromJSONObject(JSONObject jsonObject) throws JSONException {
            long id = jsonObject.getLong("id");
            String name = jsonObject.getString("name");
            long file_num = jsonObject.getLong("file_num");
            long dir_num = jsonObject.getLong("dir_num");

            VDiskDirInfo dirInfo = new VDiskDirInfo();
            dirInfo.id = id;
            dirInfo.name = name;
            dirInfo.filenum = file_num;
            dirInfo.dirnum = dir_num;

            return dirInfo;
        }

}
