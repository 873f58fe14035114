package org.soltador.accountrecorder.plugin;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Plain data holder for one plugin entry; every field is public and set directly by callers.
 */
public class Plugin {

    public int id;  //插件id

    public boolean enabled; //插件是否启用

    /**
     * New instances count as built-in until a caller clears this.
     */
    public boolean buildIn = true; //是否内置插件

    public String name; //插件名
    public Bundle extras;

    public String url; //插件url

    public String action; //插件action

    public String pkgName; //插件包名

    public Drawable icon; //插件icon

    public String iconUrl; //插件icon地址

    public String description; //插件描述

    public int points; //用户评分

    public String jumpUrl; //跳转地址

    /**
     * Both versions start at -1 until assigned.
     */
    public int versionSrv = -1; //服务器版本号

    public int versionLoc = -1; //本地版本号
}
