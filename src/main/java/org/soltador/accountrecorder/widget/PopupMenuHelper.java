/*
 * Builds a PopupMenu from a menu resource with the given click listener and shows it at a
 * horizontal offset from an anchor.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class PopupMenuHelper {

    private PopupMenu mPopupMenu;
    private MenuItem.OnMenuItemClickListener mMenuItemClick;
    public PopupMenuHelper(Context context, MenuItem.OnMenuItemClickListener menuItemClick, int menu) {
        mMenuItemClick = menuItemClick;
        if(mPopupMenu == null) {
            mPopupMenu = new PopupMenu(context, menu);
            mPopupMenu.setOnMenuItemClickListener(menuItemClick);
        }
    }

    public void show(View anchor) {
        // The offset is anchor width minus popup width, for example 200 - 150 = 50. A popup wider
        // than the anchor gives a negative offset.
        int offsetX = anchor.getWidth() - mPopupMenu.getWidth();
        mPopupMenu.show(anchor, offsetX, 0);
    }
}
