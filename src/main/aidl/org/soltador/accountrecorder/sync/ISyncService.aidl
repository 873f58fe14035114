package org.soltador.accountrecorder.sync;

import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.SyncItem;

// 同步插件(快盘, 百度网盘)提供的服务
interface ISyncService {
    String getUserName();

    void login(ILoginListener listener);

    List<SyncItem> getSyncItems();

    SyncItem getSyncItem(String key);

    boolean putSyncData(String key, String data);

    String getSyncData(String key);

    int getLastError();

    boolean deleteData(String key);

    boolean autoLogin(String username);

    void getSetting(boolean isLogin);

    void resetSetting(boolean isLogin);

    void saveSetting(boolean isLogin);

    String getLastErrorMessage();
}
