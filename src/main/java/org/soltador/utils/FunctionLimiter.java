/*
 * Abstract contract for gating a feature: subclasses implement setup, availability checks against
 * points or a plugin, point lookup, dialog hiding and teardown, while isAvaiable reports the flag
 * they set.
 */
package org.soltador.utils;

import android.app.Activity;
import android.content.Context;

import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.adutils.IAdListener;

public abstract class FunctionLimiter {

    /**
     * Stays false until a subclass sets it.
     */
    protected boolean mIsAvaliable;

    FunctionLimiter(IAdListener listener) {
    }

    public boolean isAvaiable() {
        return mIsAvaliable;
    }

    public abstract void setListener(IAdListener listener);

    public abstract boolean checkIsAvaliable(Activity contexs,int point);

    public abstract void init(Context context);

    public abstract boolean checkIsAvaliable(Activity context,Plugin pluginInfo,boolean autoLoad);

    public abstract void check();

    public abstract void hideAlerDialog();

    public abstract int getPoints();

    public abstract void destroy();
}
