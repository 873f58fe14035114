/*
 * Abstract base fragment that draws a grid of icon-and-label tiles for one page of the main swipe
 * menu. A subclass constructor supplies the tiles with setGridItems. onCreateView inflates the
 * page and calls init. init sizes the columns from the "grid_column" preference and the screen
 * width, attaches the adapter built from mItems, and registers the fragment as the grid's click
 * listener. The subclass's onItemClick therefore gets each tap with the tile index. mItems must be
 * set before the view is created, because the adapter is built from it then.
 */
package org.soltador.accountrecorder.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;

public abstract class MainPagerItemFragment extends Fragment implements AdapterView.OnItemClickListener {

    GridView mGridView;
    /**
     * Holds the very list the subclass passed in; setGridItems stores the reference without
     * copying it.
     */
    ArrayList<GridItem> mItems;

    /**
     * One tile: a drawable resource id for its icon and the label shown under it.
     */
    public static final class GridItem{
        int iconId;
        String text;
        public GridItem(int iconId, String text){
            this.iconId = iconId;
            this.text = text;
        }
    }

    public void setGridItems(ArrayList<GridItem> items){
        mItems = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the fragment's container is not used here.
        View v = inflater.inflate(R.layout.scroll_item, null);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        init(mGridView);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void init(GridView gridView) {
        if (gridView != null) {
            int column = Utility.getSharedPrefrenceIntValue(getActivity(), "grid_column", 2);
            Utility.getSharedPrefrenceIntValue(getActivity(), "grid_row", 2);

            WindowManager manage = getActivity().getWindowManager();
            Display display = manage.getDefaultDisplay();
            int screenWidth = display.getWidth();
            // Each column gets an equal share of the screen width, and integer division drops any
            // remainder. For example, a 1080 px width and the default of 2 columns give 540 px
            // columns.
            int columnWidth = screenWidth / column;

            gridView.setColumnWidth(columnWidth);
            gridView.setNumColumns(column);

            int imagePadding = (int) getActivity().getResources().getDimension(R.dimen.scroll_item_image_padding);

            //用来实现gridview，参数：布局资源文件，layout中的textview的id，数据源
            ScrollGridViewAdapter adapter = new ScrollGridViewAdapter(getActivity(), R.layout.maingriditemlayout, R.id.ItemText, mItems);
            gridView.setAdapter(adapter);
            // The icon size is 4/7 of the column width, truncated. A 540 px column gives 540*4/7 =
            // 308.57, so 308 px, which the adapter keeps because it lies in 130–500. Columns
            // narrower than 228 px end up at 130, and columns of 877 px or more end up at 500.
            int iconSize = (int) (columnWidth* 4.0 / (2*3.5));
            adapter.setIconSize(iconSize);

            // Registering the fragment itself sends every tap to the subclass's onItemClick.
            gridView.setOnItemClickListener(this);
        }
    }

    /**
     * Binds GridItem objects to grid cells, capping each icon's size at a value clamped to
     * MINI_SIZE–MAX_SIZE.
     */
    public static final class ScrollGridViewAdapter extends ArrayAdapter<GridItem> {

        private static final int MINI_SIZE = 130;
        private static final int MAX_SIZE = 500;
        /**
         * Stays at MINI_SIZE until init calls setIconSize.
         */
        private int mIconSize = MINI_SIZE;

        public ScrollGridViewAdapter(Context context, int resource, int textViewResourceId,
                                     List<GridItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Clamps the requested size into 130–500: 100 becomes 130, 308 stays 308 and 600 becomes
         * 500.
         */
        public void setIconSize(int size){
            if(size < MINI_SIZE){
                mIconSize = MINI_SIZE;
            }else if (size > MAX_SIZE){
                mIconSize = MAX_SIZE;
            }else{
                mIconSize = size;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is, and its icon and text are overwritten below, so
            // nothing from the earlier item remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.maingriditemlayout, null);
            }
            GridItem item = getItem(position);
            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.ItemImage);
            // Adjusting view bounds lets the max height and width below take effect, so the icon
            // scales down inside an mIconSize square and keeps its aspect ratio.
            imageView.setAdjustViewBounds(true);

            imageView.setImageResource(item.iconId);
            imageView.setMaxHeight(mIconSize);
            imageView.setMaxWidth(mIconSize);
            TextView textView = (TextView) convertView
                    .findViewById(R.id.ItemText);
            textView.setText(item.text);
            return convertView;
        }

    }
}
