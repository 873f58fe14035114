/*
 * Keeps menu items in one list in the order they were added, so a MenuInflater or code can fill it
 * and a popup list can show the titles. getAdapter creates one adapter on its first call and
 * returns that same one afterwards. add, removeItem and Item.setTitle each call onItemsChanged,
 * which refreshes that adapter if it exists. Each item stores its group, id, order value and
 * title, but only the id and title affect lookups and display. Most other Menu and MenuItem
 * operations return fixed values or do nothing.
 */
package org.soltador.accountrecorder.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 简单的 Menu 实现, 可以由 MenuInflater 填充. getAdapter() 给出菜单项的列表, 供 PopupMenu 显示.
 * 只有标题和 id 有用, 没人用的接口方法只给最简单的实现.
 */
public class MenuBuilder implements Menu {

    /**
     * Used to resolve title string resources and to create and size adapter rows.
     */
    Context mContext;
    /**
     * Backing list read directly by the adapter; an index here is the adapter position.
     */
    ArrayList<Item> mItems = new ArrayList<Item>();
    /**
     * Null until getAdapter is first called; while it is null, changes need no notification.
     */
    MenuAdapter mAdapter;

    public MenuBuilder(Context context) {
        mContext = context;
    }

    /**
     * 同一个 adapter 一直复用, 菜单变化时刷新它.
     */
    public ListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new MenuAdapter();
        }
        return mAdapter;
    }

    public int getMenuItemCount() {
        return mItems.size();
    }

    void onItemsChanged() {
        // Rows already on screen are redrawn only through this notification, so every change to
        // mItems or to a title must pass through here.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public MenuItem add(CharSequence title) {
        // NONE is 0 in the Menu interface, so items added by title alone all get group 0 and id 0,
        // and findItem(0) returns the first of them.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        // The resource is resolved at once, so the item keeps the string for the locale at the
        // time of the call.
        return add(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        Item item = new Item(this, groupId, itemId, order, title);
        // Appends at the end whatever the order argument is, so rows appear in call order.
        mItems.add(item);
        onItemsChanged();
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, mContext.getString(titleRes));
    }

    /**
     * All four sub-menu variants return null, so callers get no sub-menu to fill.
     */
    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    /**
     * Reports that no items were added from intents.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // findItem returns the first item with this id. With no match it returns null, and
        // removing null from a list that holds only non-null items changes nothing, though the
        // adapter is still notified.
        mItems.remove(findItem(id));
        onItemsChanged();
    }

    @Override
    public void removeGroup(int groupId) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
    }

    @Override
    public boolean hasVisibleItems() {
        // Every item reports itself visible, so having any item at all means having a visible one.
        return !mItems.isEmpty();
    }

    @Override
    public MenuItem findItem(int id) {
        // Linear search in insertion order; when ids repeat, the earliest added item wins.
        for (Item item : mItems) {
            if (item.mItemId == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1, as ArrayList
        // does.
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    /**
     * No shortcuts are kept, so key events are never consumed here.
     */
    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * 菜单项的列表, 每行一个 TextView 显示标题.
     */
    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads mItems live, not a snapshot, so onItemsChanged must follow each change before
            // the list view reads again.
            return mItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            // Returns the MenuItem itself, so an item-click handler can call getItemId on the
            // clicked row's item.
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The int id widened to long; items added without an id report 0.
            return mItems.get(position).mItemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A recycled TextView keeps the padding, size and colour it got when it was created,
            // so only its text is replaced.
            if (convertView instanceof TextView) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(mContext);
                // A row measured and then reused (ListPopupWindow measures with one recycled view)
                // needs layout params, or its next setText fails.
                textView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // 16dp at the sides and 12dp at top and bottom; at density 3.0 that is 48 px and
                // 36 px.
                int padH = dp(16);
                int padV = dp(12);
                textView.setPadding(padH, padV, padH, padV);
                // Keeps a row with a short title, such as a single word, from being narrower than
                // 120dp.
                textView.setMinWidth(dp(120));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(0xff333333);
            }
            // The title is read each time a row is bound, so a title changed by Item.setTitle
            // shows once the adapter is notified.
            textView.setText(mItems.get(position).getTitle());
            return textView;
        }

        private int dp(int value) {
            // Same dp-to-pixel conversion the views use, but through mContext because the adapter
            // is not a View.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }
    }

    /**
     * 菜单项, 只保存 id 和标题.
     */
    static class Item implements MenuItem {
        /**
         * Back reference that setTitle uses to resolve strings and to notify the owning menu's
         * adapter.
         */
        MenuBuilder mMenu;
        int mGroupId;
        int mItemId;
        /**
         * Stored only so getOrder can return it; list position comes from insertion order.
         */
        int mOrder;
        CharSequence mTitle;

        Item(MenuBuilder menu, int groupId, int itemId, int order, CharSequence title) {
            mMenu = menu;
            mGroupId = groupId;
            mItemId = itemId;
            mOrder = order;
            mTitle = title;
        }

        @Override
        public int getItemId() {
            return mItemId;
        }

        @Override
        public int getGroupId() {
            return mGroupId;
        }

        @Override
        public int getOrder() {
            return mOrder;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            mTitle = title;
            // Without this the popup would keep showing the old title until something else
            // refreshed the adapter.
            mMenu.onItemsChanged();
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            // Resolved through the owning menu's context, with the same result as MenuBuilder.add
            // with a resource id.
            return setTitle(mMenu.mContext.getString(title));
        }

        @Override
        public CharSequence getTitle() {
            return mTitle;
        }

        /**
         * The condensed title is not stored; getTitleCondensed returns the full title.
         */
        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return mTitle;
        }

        /**
         * Icons are not kept, so getIcon returns null and rows show text only.
         */
        @Override
        public MenuItem setIcon(Drawable icon) {
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return this;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return this;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            return this;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        /**
         * Check state is not kept; isCheckable and isChecked report false whatever was set.
         */
        @Override
        public MenuItem setChecked(boolean checked) {
            return this;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            // Visibility and enabled state are fixed at true, so every item is shown and can be
            // chosen.
            return this;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            return this;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        /**
         * The listener is not stored, so it is never called.
         */
        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        /**
         * Action views and providers are not kept: the getters return null and expand or collapse
         * calls report false.
         */
        @Override
        public MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return this;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
