/*
 * Pops up a list of menu items against a view. The list comes from a MenuBuilder, filled either
 * from a menu resource or one item at a time through addItem. A row click looks up the MenuItem at
 * that position in the builder's adapter, passes it to the registered listener and then closes the
 * popup. The builder's adapter is bound to the ListPopupWindow on the first show and reused after
 * that.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class PopupMenu {
    Context mContext;
    ListPopupWindow mPopup;
    MenuBuilder mMenuBuilder;
    ListAdapter mListAdapter;
    MenuItem.OnMenuItemClickListener mMenuItemClickListener;

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListAdapter listAdapter = mMenuBuilder.getAdapter();
            if( listAdapter != null) {
                MenuItem menuItem = (MenuItem) listAdapter.getItem(position);
                if(mMenuItemClickListener != null) {
                    mMenuItemClickListener.onMenuItemClick(menuItem);
                }
            }
            // The popup closes on every click, even when there is no listener or adapter.
            mPopup.dismiss();
        }
    };

    public PopupMenu(Context context) {
        mContext = context;
        mPopup = new ListPopupWindow(context);
        mMenuBuilder = new MenuBuilder(context);
        mPopup.setOnItemClickListener(mOnItemClickListener);
    }

    public PopupMenu(Context context, int res) {
        mContext = context;
        mPopup = new ListPopupWindow(context);
        mMenuBuilder = new MenuBuilder(context);
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(res, mMenuBuilder);
        mPopup.setOnItemClickListener(mOnItemClickListener);
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
        mMenuItemClickListener = menuItemClickListener;
    }

    public int getWidth() {
        return  mPopup.getWidth();
    }

    public void addItem(String item) {
        // The new id is the current item count, so items added to an empty builder get ids 0, 1
        // and 2 in order.
        int id = mMenuBuilder.getMenuItemCount();
        mMenuBuilder.add(0, id,0, item);
    }

    public void removeItem(int itemId) {
        mMenuBuilder.removeItem(itemId);
    }

    public void setItemTitle(int itemId, String title) {
        // Expects an item with this id to exist, since the lookup result is used without a null
        // check.
        MenuItem menuItem = mMenuBuilder.findItem(itemId);
        menuItem.setTitle(title);
    }
    public void show(View anchor, int x, int y) {
        // mListAdapter also serves as a first-show flag, so the adapter is fetched and set only
        // once.
        if(mListAdapter == null) {
            mListAdapter = mMenuBuilder.getAdapter();
            mPopup.setAdapter(mListAdapter);
        }
        mPopup.setAnchor(anchor);
        mPopup.setOffset(x, y);
        mPopup.show();
    }

    public void show() {
        if(mListAdapter == null) {
            mListAdapter = mMenuBuilder.getAdapter();
            mPopup.setAdapter(mListAdapter);
        }
        mPopup.show();
    }
}
