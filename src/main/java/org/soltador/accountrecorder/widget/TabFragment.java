/*
 * Base for tab pages that act like a fragment without being one. It holds the activity, and
 * getView inflates the page through the subclass's onCreateView, always with a null saved state,
 * then caches the result so findViewById can search it. findViewById therefore needs getView to
 * have run first, and each getView call replaces the cached view.
 */
package org.soltador.accountrecorder.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public abstract class TabFragment {

    View mView;
    Activity mActivity;
    protected View findViewById(int id) {
        return mView.findViewById(id);
    }

    protected Activity getActivity() {
        return mActivity;
    }
    public TabFragment(Activity activity) {
        this.mActivity = activity;
    }

    public View getView(ViewGroup container) {
        View view = this.onCreateView(LayoutInflater.from(mActivity), container, null);
        mView = view;
        return mView;
    }
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState);

    public abstract void onLoadData();

    public abstract boolean onContextItemSelected(MenuItem item);
}
