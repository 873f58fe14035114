/*
 * Entity for one message-center row; the static factories fill every field, and type selects the
 * tab that lists it (0 system, 1 news), with 1 as the default for a new instance.
 */
package org.soltador.accountrecorder.messagecenter;

import android.text.TextUtils;

import org.soltador.accountrecorder.data.Entity;

public class Message extends Entity {
    public static final int MESSAGE_TYPE_SYSTEM = 0;
    public static final int MESSAGE_TYPE_NEWS = 1;

    public String title;
    public String summary;
    public String url;
    public String defaultUrl;
    public String image;
    public long timestamp;
    public int read;
    public int type = 1;

    public static Message createMessage(String title, String summary, String url, String image, long ts, int read, int type) {
        Message msg = new Message();
        msg.title = title;
        msg.summary = summary;
        msg.url = url;
        msg.defaultUrl = "";
        msg.image = image;
        msg.timestamp = ts;
        msg.read = read;
        msg.type = type;
        return msg;
    }

    public static Message createMessageFromNotification(String title, String summary, Class clazz, String params) {
        String url = "wdzb://" + clazz.getName();
        if(!TextUtils.isEmpty(params)) {
            url += "?" + params;
        }
        String image = "local://R.drawable.icon_min";
        return createMessage(title, summary, url, image, System.currentTimeMillis(), 0, MESSAGE_TYPE_SYSTEM);
    }
}
