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
import android.view.LayoutInflater;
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
 * 简单的 Menu 实现, 可以由 MenuInflater 填充. getAdapter() 给出可见菜单项的列表, 供 PopupMenu 显示.
 */
public class MenuBuilder implements Menu {

    Context mContext;
    ArrayList<Item> mItems = new ArrayList<Item>();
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
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private Item addInternal(int groupId, int itemId, int order, CharSequence title) {
        Item item = new Item(this, groupId, itemId, order, title);
        // 按 order 排序, 相同 order 的按加入顺序
        int pos = mItems.size();
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mOrder > order) {
                pos = i;
                break;
            }
        }
        mItems.add(pos, item);
        onItemsChanged();
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return addInternal(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return addInternal(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addInternal(groupId, itemId, order, mContext.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        Item item = addInternal(groupId, itemId, order, title);
        SubMenuBuilder subMenu = new SubMenuBuilder(mContext, item);
        item.mSubMenu = subMenu;
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, mContext.getString(titleRes));
    }

    /**
     * 没有调用者, 不加入任何菜单项.
     */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mItemId == id) {
                mItems.remove(i);
                onItemsChanged();
                return;
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).mGroupId == groupId) {
                mItems.remove(i);
            }
        }
        onItemsChanged();
    }

    @Override
    public void clear() {
        mItems.clear();
        onItemsChanged();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mCheckable = checkable;
            }
        }
        onItemsChanged();
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mVisible = visible;
            }
        }
        onItemsChanged();
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mEnabled = enabled;
            }
        }
        onItemsChanged();
    }

    @Override
    public boolean hasVisibleItems() {
        for (Item item : mItems) {
            if (item.mVisible) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (Item item : mItems) {
            if (item.mItemId == id) {
                return item;
            }
            if (item.mSubMenu != null) {
                MenuItem found = item.mSubMenu.findItem(id);
                if (found != null) {
                    return found;
                }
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
        return mItems.get(index);
    }

    /**
     * 菜单由 PopupMenu 显示和关闭, 这里没有要关的东西.
     */
    @Override
    public void close() {
    }

    /**
     * 不支持快捷键.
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
        Item item = (Item) findItem(id);
        if (item == null || !item.mEnabled) {
            return false;
        }
        if (item.mClickListener != null && item.mClickListener.onMenuItemClick(item)) {
            return true;
        }
        if (item.mIntent != null) {
            mContext.startActivity(item.mIntent);
            return true;
        }
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * 可见菜单项的列表, 每行一个 TextView 显示标题(和图标).
     */
    class MenuAdapter extends BaseAdapter {

        private ArrayList<Item> visibleItems() {
            ArrayList<Item> items = new ArrayList<Item>();
            for (Item item : mItems) {
                if (item.mVisible) {
                    items.add(item);
                }
            }
            return items;
        }

        @Override
        public int getCount() {
            return visibleItems().size();
        }

        @Override
        public MenuItem getItem(int position) {
            return visibleItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return visibleItems().get(position).mItemId;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return visibleItems().get(position).mEnabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView instanceof TextView) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(mContext);
                // A row measured and then reused (ListPopupWindow measures with one recycled view)
                // needs layout params, or its next setText fails.
                textView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int padH = dp(16);
                int padV = dp(12);
                textView.setPadding(padH, padV, padH, padV);
                textView.setMinWidth(dp(120));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(0xff333333);
                textView.setCompoundDrawablePadding(dp(8));
            }
            Item item = visibleItems().get(position);
            textView.setText(item.getTitle());
            textView.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, null, null, null);
            textView.setEnabled(item.mEnabled);
            return textView;
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }
    }

    /**
     * 子菜单: 本身也是一个 MenuBuilder, 挂在父菜单的一个菜单项上.
     */
    static class SubMenuBuilder extends MenuBuilder implements SubMenu {
        Item mParentItem;
        CharSequence mHeaderTitle;
        Drawable mHeaderIcon;
        View mHeaderView;

        SubMenuBuilder(Context context, Item parentItem) {
            super(context);
            mParentItem = parentItem;
        }

        @Override
        public SubMenu setHeaderTitle(int titleRes) {
            mHeaderTitle = mContext.getString(titleRes);
            return this;
        }

        @Override
        public SubMenu setHeaderTitle(CharSequence title) {
            mHeaderTitle = title;
            return this;
        }

        @Override
        public SubMenu setHeaderIcon(int iconRes) {
            mHeaderIcon = mContext.getResources().getDrawable(iconRes);
            return this;
        }

        @Override
        public SubMenu setHeaderIcon(Drawable icon) {
            mHeaderIcon = icon;
            return this;
        }

        @Override
        public SubMenu setHeaderView(View view) {
            mHeaderView = view;
            return this;
        }

        @Override
        public void clearHeader() {
            mHeaderTitle = null;
            mHeaderIcon = null;
            mHeaderView = null;
        }

        @Override
        public SubMenu setIcon(int iconRes) {
            mParentItem.setIcon(iconRes);
            return this;
        }

        @Override
        public SubMenu setIcon(Drawable icon) {
            mParentItem.setIcon(icon);
            return this;
        }

        @Override
        public MenuItem getItem() {
            return mParentItem;
        }
    }

    /**
     * 菜单项, 只保存各项属性.
     */
    static class Item implements MenuItem {
        MenuBuilder mMenu;
        int mGroupId;
        int mItemId;
        int mOrder;
        CharSequence mTitle;
        CharSequence mTitleCondensed;
        Drawable mIcon;
        Intent mIntent;
        char mNumericShortcut;
        char mAlphabeticShortcut;
        boolean mCheckable;
        boolean mChecked;
        boolean mVisible = true;
        boolean mEnabled = true;
        SubMenuBuilder mSubMenu;
        OnMenuItemClickListener mClickListener;
        int mShowAsAction;
        View mActionView;
        ActionProvider mActionProvider;
        OnActionExpandListener mActionExpandListener;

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
            mMenu.onItemsChanged();
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            return setTitle(mMenu.mContext.getString(title));
        }

        @Override
        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            mTitleCondensed = title;
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return mTitleCondensed != null ? mTitleCondensed : mTitle;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            mIcon = icon;
            mMenu.onItemsChanged();
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return setIcon(iconRes == 0 ? null : mMenu.mContext.getResources().getDrawable(iconRes));
        }

        @Override
        public Drawable getIcon() {
            return mIcon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            mIntent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return mIntent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            mNumericShortcut = numericChar;
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            mNumericShortcut = numericChar;
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return mNumericShortcut;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return mAlphabeticShortcut;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            mCheckable = checkable;
            return this;
        }

        @Override
        public boolean isCheckable() {
            return mCheckable;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            mVisible = visible;
            mMenu.onItemsChanged();
            return this;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            mEnabled = enabled;
            mMenu.onItemsChanged();
            return this;
        }

        @Override
        public boolean isEnabled() {
            return mEnabled;
        }

        @Override
        public boolean hasSubMenu() {
            return mSubMenu != null;
        }

        @Override
        public SubMenu getSubMenu() {
            return mSubMenu;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            mClickListener = menuItemClickListener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
            mShowAsAction = actionEnum;
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            mShowAsAction = actionEnum;
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            mActionView = view;
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            mActionView = LayoutInflater.from(mMenu.mContext).inflate(resId, null);
            return this;
        }

        @Override
        public View getActionView() {
            return mActionView;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            mActionProvider = actionProvider;
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return mActionProvider;
        }

        /**
         * 弹出菜单里没有可展开的 action view.
         */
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
            mActionExpandListener = listener;
            return this;
        }

        @Override
        public String toString() {
            return mTitle != null ? mTitle.toString() : "";
        }
    }
}
