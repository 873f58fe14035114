/*
 * Profile of a signed-in account, passed between components as a Bundle through the paired
 * toBundle and fromBundle.
 */
package org.soltador.accountrecorder.data;

import android.os.Bundle;

public class AccountInfo {
    public long id;
    public long lastLoginTime;
    public String name;
    public String head;
    public String nick;
    public String summary;
    public int sex;
    public String email;

    public static Bundle toBundle(AccountInfo info) {
        Bundle bundle = new Bundle();
        bundle.putLong("uid", info.id);
        bundle.putString("name", info.name);
        bundle.putLong("time", info.lastLoginTime);
        bundle.putString("head", info.head);
        bundle.putString("nick", info.nick);
        bundle.putString("summary", info.summary);
        bundle.putInt("sex", info.sex);
        bundle.putString("email", info.email);
        return bundle;
    }

    /**
     * Reads the same keys that toBundle writes; id travels under "uid" and lastLoginTime under
     * "time", and a missing key yields 0 or null.
     */
    public static AccountInfo fromBundle(Bundle bundle) {
        AccountInfo info = new AccountInfo();
        info.id = bundle.getLong("uid");
        info.name = bundle.getString("name");
        info.lastLoginTime = bundle.getLong("time");
        info.head = bundle.getString("head");
        info.nick = bundle.getString("nick");
        info.summary = bundle.getString("summary");
        info.sex = bundle.getInt("sex");
        info.email = bundle.getString("email");
        return info;
    }

}
