/*
 * Record for one backup, made Parcelable so it can be passed through the sync service's binder.
 * writeToParcel and createFromParcel handle all eight fields in the same order, and that order
 * must stay identical whenever fields are added or reordered.
 */
package org.soltador.accountrecorder.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncItem implements Parcelable {

    public long _id; // 写入sqlite的id

    public String data;//数据归档

    public String key;//用来唯一标识同步项的

    public String md5; //json数据的md5值

    public long size;//文件的大小

    public long timestamp;//上传或修改日期

    public int type; //sync type

    public int version; //json version

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(data);
        dest.writeString(key);
        dest.writeString(md5);
        dest.writeLong(size);
        dest.writeLong(timestamp);
        dest.writeInt(type);
        dest.writeInt(version);
    }

    /**
     * Parcelable requires this static field to be named CREATOR. newArray only allocates an array
     * of the requested size.
     */
    public static final Creator<SyncItem> CREATOR = new Creator<SyncItem>() {

        @Override
        public SyncItem createFromParcel(Parcel source) {
            SyncItem item = new SyncItem();
            item._id = source.readLong();
            item.data = source.readString();
            item.key = source.readString();
            item.md5 = source.readString();
            item.size = source.readLong();
            item.timestamp = source.readLong();
            item.type = source.readInt();
            item.version = source.readInt();
            return item;
        }

        @Override
        public SyncItem[] newArray(int size) {
            return new SyncItem[size];
        }
    };



}
