/*
 * Builds a two-pane picker for spend entries, with categories on the left and goods on the right,
 * and returns the chosen goods to the caller. The left list is a "常用" header, then categories
 * ordered by frequency, then a footer for adding a category. The right list shows either the ten
 * most-used goods or the goods of the selected category. The selected category is held as an
 * adapter index in CategoryAdapter.mCurrent, where -1 means the header is selected. Clicks and
 * dialogs reload the right list through onCategoryItemClick or refreshGoods, and picking a goods
 * item bumps its frequency and finishes with RESULT_OK.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.utils.Feedback;

/**
 * Used for spend category.
 */
public class SlidingSpendGoodsCategoryActivity extends BaseActivity {
    /**
     * Left pane: one header, the category rows, then one footer, so list positions are adapter
     * indexes shifted by getHeaderViewsCount().
     */
    ListView mCategoryList;
    /**
     * Right pane: goods rows, plus mGoodsFooter only while a real category is selected.
     */
    ListView mGoodsList;
    /**
     * Also holds the selection index that the goods footer and onActivityResult read back.
     */
    CategoryAdapter mCategoryAdapter;
    GoodsAdapter mGoodsAdapter;
    /**
     * Kept as a field so removeGoodsFooter can detach the same view that addGoodsFooter attached.
     */
    View mGoodsFooter;
    /**
     * The "常用" row that stands for the frequent-goods view; its colours are switched by hand to
     * match the selected style in CategoryAdapter.bindView.
     */
    View mHeader;
    /**
     * Wires both lists and their listeners, then fills the left pane with categories and the right
     * pane with frequent goods, so the screen opens with the header selected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sliding_goodscategory_layout);
        setTitle("选择支出类别");
        setSubTitle("长按可修改");

        View leftView = findViewById(R.id.leftView);
        View rightView = findViewById(R.id.rightView);
        ListView leftList = (ListView) leftView.findViewById(R.id.list);
        ListView rightList = (ListView) rightView.findViewById(R.id.list);

        mCategoryList = leftList;
        mGoodsList = rightList;

        /**
         * 在底部添加footer按钮，用于操作增加类别
         */
        View footer = LayoutInflater.from(this).inflate(R.layout.category_edit_footer, null);
        // Clicks on this footer go to its own listener, not to the list's item click handler.
        mCategoryList.addFooterView(footer);
        /**
         * 右边goodslist的footer
         */
        mGoodsFooter = LayoutInflater.from(this).inflate(R.layout.category_edit_footer, null);

        /****************
         * 加入Header
         ******************/
        mHeader = LayoutInflater.from(this).inflate(R.layout.child_item_layout, null);
        TextView textView = (TextView) mHeader.findViewById(R.id.childItemTextViewLeft);
        textView.setText("常用");
        mCategoryList.addHeaderView(mHeader);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddCategory();
            }
        });
        // The current index is a real category here, because this footer is only attached after a
        // category row has been clicked.
        mGoodsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddGoods(mCategoryAdapter.getCurrent());
            }
        });

        // Categories of type 1, most frequent first, which is the same type showAddCategory writes
        // and the frequent-goods query joins on.
        Cursor cursor = DB.getInstance(this).getQueryCursor(GoodsCategory.class, "type=?", new String[]{String.valueOf(1)}, "frequency desc");
        mCategoryAdapter = new CategoryAdapter(this, cursor, true);
        mCategoryList.setAdapter(mCategoryAdapter);

        /************
         * 以下填充常用中的项
         ************/
        //仅获取非0的常用
        String sql = "select Goods._id as _id, Goods.name as name, Goods.category as category, Goods.category_name as category_name, Goods.frequency as frequency from Goods, GoodsCategory where Goods.category = GoodsCategory._id and GoodsCategory.type = 1 and Goods.frequency <> 0 order by Goods.frequency desc limit 10";
        // The aliases give the cursor an _id column, which CursorAdapter needs, and the plain
        // column names that Goods.createFromCursor and bindView read.
        Cursor initCeCategoryCursor = DB.getInstance(this).getSqLiteDatabase().rawQuery(sql, null);
        mGoodsAdapter = new GoodsAdapter(this, initCeCategoryCursor, true);
        rightList.setAdapter(mGoodsAdapter);
        // The header is only highlighted when categories exist. Setting -1 stops bindView from
        // highlighting row 0, which mCurrent starts at.
        if (mCategoryAdapter.getCount() > 0) {
            mHeader.setBackgroundColor(getResources().getColor(R.color.blue));
            ((TextView) mHeader.findViewById(R.id.childItemTextViewLeft)).setTextColor(getResources().getColor(R.color.white));
            mCategoryAdapter.setCurrent(-1);
        }

        mCategoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the list position to an adapter index. A long press on the header
                // yields -1, which onModifyCategory ignores.
                onModifyCategory(i - mCategoryList.getHeaderViewsCount());
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onCategoryItemClick(i);
            }
        });

        mGoodsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The goods list never has a header, so the list position is the adapter index.
                onModifyGoods(mGoodsAdapter.getItem(i));
                return true;
            }
        });
        mGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                Goods goods = mGoodsAdapter.getItem(i);
                // These two extras are the result the calling screen receives.
                intent.putExtra("category_name", goods.category_name);
                intent.putExtra("name", goods.name);
                setResult(Activity.RESULT_OK, intent);
                //用于常用排序
                DB.getInstance(SlidingSpendGoodsCategoryActivity.this).updateGoodsFrequency(goods._id, goods.frequency + 1);
                finish();
            }
        });
    }

    /**
     * Passing null to changeCursor closes each adapter's current cursor before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (mCategoryAdapter != null) {
            mCategoryAdapter.changeCursor(null);
        }
        if (mGoodsAdapter != null) {
            mGoodsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Called only after removeGoodsFooter, so repeated category clicks never stack two footers.
     */
    private void addGoodsFooter(){
        mGoodsList.addFooterView(mGoodsFooter);
    }

    /**
     * Removes the footer from the goods list if the list currently wraps its adapter for a footer.
     */
    private void removeGoodsFooter(){
        // The list only wraps its adapter in a HeaderViewListAdapter once a header or footer is
        // attached, so this check avoids removing a footer that was never added.
        if(mGoodsList.getAdapter() instanceof HeaderViewListAdapter){
            mGoodsList.removeFooterView(mGoodsFooter);
        }
    }

    /**
     * Takes a list position that includes the header row. 0 selects the frequent view. Any larger
     * value selects category row i minus the header count.
     */
    private void onCategoryItemClick(int i){
        if(i > 0){
            // Example: with one header, list position 3 becomes adapter index 2.
            i = i - mCategoryList.getHeaderViewsCount();
            // Gives the header the same unselected colours that bindView uses for other rows.
            mHeader.setBackgroundColor(Color.parseColor("#EEEEEE"));
            ((TextView) mHeader.findViewById(R.id.childItemTextViewLeft)).setTextColor(getResources().getColor(R.color.black2));
            GoodsCategory category = mCategoryAdapter.getItem(i);
            Cursor cursor = DB.getInstance(SlidingSpendGoodsCategoryActivity.this).getSqLiteDatabase().query(Goods.class.getSimpleName(), null, "category=?", new String[]{String.valueOf(category._id)}, null, null, null);
            // The previous goods cursor is closed before the adapter swaps in the new one.
            mGoodsAdapter.getCursor().close();
            mGoodsAdapter.changeCursor(cursor);
            mCategoryAdapter.setCurrent(i);
            // Remove-then-add keeps exactly one add-goods footer whether or not one was already
            // present.
            removeGoodsFooter();
            // Attaching the footer lets the user add goods to the category just selected.
            addGoodsFooter();
        }else{
            mHeader.setBackgroundColor(getResources().getColor(R.color.blue));
            ((TextView) mHeader.findViewById(R.id.childItemTextViewLeft)).setTextColor(getResources().getColor(R.color.white));
            /************
             * 以下填充常用中的项
             ************/
            String sql = "select Goods._id as _id, Goods.name as name, Goods.category as category, Goods.category_name as category_name, Goods.frequency as frequency from Goods, GoodsCategory where Goods.category = GoodsCategory._id and GoodsCategory.type = 1 and Goods.frequency <> 0 order by Goods.frequency desc limit 10";
            Cursor cursor = DB.getInstance(SlidingSpendGoodsCategoryActivity.this).getSqLiteDatabase().rawQuery(sql, null);
            mGoodsAdapter.getCursor().close();
            mGoodsAdapter.changeCursor(cursor);
            // -1 marks the header as current, so no category row is drawn selected.
            // onActivityResult maps it back to position 0 with +1.
            mCategoryAdapter.setCurrent(-1);
            //去掉子项列表底部的按键
            removeGoodsFooter();
        }
        // Rebinds the visible category rows so the highlight follows mCurrent.
        mCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Re-reads categories after an insert or rename with the same filter and order as onCreate.
     */
    private void refreshGoodsCategory() {
        Cursor cursor = DB.getInstance(this).getQueryCursor(GoodsCategory.class, "type=?", new String[]{String.valueOf(1)}, "frequency desc");
        // Closes the old category cursor before the adapter takes the new one.
        mCategoryAdapter.getCursor().close();
        mCategoryAdapter.changeCursor(cursor);
        // Setting the adapter again makes the list rebuild its rows from the new cursor.
        mCategoryList.setAdapter(mCategoryAdapter);
    }

    /**
     * Reloads the right pane for the category at this adapter index without changing the highlight
     * or footer.
     */
    private void refreshGoods(int currentCategoryIndex) {
        GoodsCategory category = mCategoryAdapter.getItem(currentCategoryIndex);
        Cursor cursor = DB.getInstance(SlidingSpendGoodsCategoryActivity.this).getSqLiteDatabase().query(Goods.class.getSimpleName(), null, "category=?", new String[]{String.valueOf(category._id)}, null, null, null);
        mGoodsAdapter.getCursor().close();
        mGoodsAdapter.changeCursor(cursor);
    }

    /**
     * Opens a name dialog and inserts a new type-1 category, then refreshes the left pane so it
     * appears.
     */
    public void showAddCategory() {
        Feedback.feedbackClick(this, "支出类别－增加");
        LayoutInflater layoutInflater = getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.modifycategory, null);
        final EditText categoryEditText = (EditText) v.findViewById(R.id.editTextModifyCategory);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("输入类别名称")
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String categoryName = categoryEditText.getText().toString();
                        // An empty name only shows a toast and nothing is written.
                        if (TextUtils.isEmpty(categoryName)) {
                            Toast.makeText(SlidingSpendGoodsCategoryActivity.this, "类别不能为空", Toast.LENGTH_LONG).show();
                        } else {
                            final DB db = DB.getInstance(SlidingSpendGoodsCategoryActivity.this);
                            // A return of -1 means the insert failed, and the toast reports it as
                            // a duplicate category.
                            long newRowId = db.addGoodsCategory(categoryName, 1);
                            if (newRowId != -1) {
                                GoodsCategory category = new GoodsCategory();
                                category._id = (int) newRowId;
                                category.name = categoryName;
                                refreshGoodsCategory();
                                Toast.makeText(SlidingSpendGoodsCategoryActivity.this, "己成功增加类别，请为类别增加子项", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(SlidingSpendGoodsCategoryActivity.this, "增加类别失败,不可以增加重复的类别", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * Takes an adapter index. -1 comes from a long press on the header and is skipped.
     */
    private void onModifyCategory(final int position) {
        if (position != -1) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View v = layoutInflater.inflate(R.layout.modifycategory, null);
            final EditText categoryEditText = (EditText) v.findViewById(R.id.editTextModifyCategory);
            GoodsCategory goodsCategory = mCategoryAdapter.getItem(position);
            categoryEditText.setText(goodsCategory.name);
            // Puts the text cursor at the end of the pre-filled name.
            categoryEditText.setSelection(goodsCategory.name.length());
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("修改类别名称")
                    .setView(v)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-reads the row when OK is pressed, since the category cursor may
                            // have been replaced while the dialog was open.
                            GoodsCategory goodsCategory = mCategoryAdapter.getItem(position);
                            String old = goodsCategory.name;
                            goodsCategory.name = categoryEditText.getText().toString();
                            final DB db = DB.getInstance(SlidingSpendGoodsCategoryActivity.this);
                            // Renames the category row by id. The next call then rewrites every
                            // credit record that used the old name, so records keep matching the
                            // category.
                            db.modifyGoodsCategory(goodsCategory._id, goodsCategory.name);
                            //CreditCategory表内容的修改, 所有类别为goodsCategory.name老名字的全部改为新的名字
                            db.modifyCreditCategorys(old, goodsCategory.name);
                            // The category list is re-read first so the following calls see the
                            // new name and order.
                            refreshGoodsCategory();
                            // position is an adapter index; the click takes a list position.
                            onCategoryItemClick(position + mCategoryList.getHeaderViewsCount());
                            // Reloads the goods of the same adapter index after re-selecting it.
                            refreshGoods(position);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Opens the goods editor with the goods id, category name and name. Request code 3 is the one
     * onActivityResult looks for.
     */
    private void onModifyGoods(Goods goods) {
        Intent intent = new Intent(this, ModifyGoodsCategoryActivity.class);
        intent.putExtra("id", goods._id);
        intent.putExtra("category", goods.category_name);
        intent.putExtra("name", goods.name);
        startActivityForResult(intent, 3);
    }

    /**
     * Takes the current category's adapter index. It is only reached from the goods footer, which
     * exists only while a category is selected.
     */
    private void onAddGoods(final int position) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.modifycategory, null);
        final EditText categoryEditText = (EditText) v.findViewById(R.id.editTextModifyCategory);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("增加子项")
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final String goodsName = categoryEditText.getText().toString();
                        if (TextUtils.isEmpty(goodsName)) {
                            Toast.makeText(SlidingSpendGoodsCategoryActivity.this, "物品名称不能为空!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The new goods item is linked to the category by id and also stores the
                        // category name.
                        GoodsCategory goodsCategory = mCategoryAdapter.getItem(position);
                        Goods goods = new Goods();
                        goods.name = goodsName;
                        goods.category = goodsCategory._id;
                        goods.category_name = goodsCategory.name;

                        final DB db = DB.getInstance(SlidingSpendGoodsCategoryActivity.this);
                        // addGoods returns -1 when the insert fails, which is reported as the
                        // goods already existing.
                        if (-1 == db.addGoods(goods.name, goods.category, goods.category_name)) {
                            Toast.makeText(SlidingSpendGoodsCategoryActivity.this, "物品己存在", Toast.LENGTH_LONG).show();
                        } else {
                            // Reloads the right pane so the new goods item shows under its
                            // category.
                            refreshGoods(position);
                            Toast.makeText(SlidingSpendGoodsCategoryActivity.this, goods.name + "己成功增加到" + goods.category_name, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * After the goods editor returns, reloads whatever the left pane had selected. resultCode is
     * not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            // Adding 1 turns the adapter index back into a list position, assuming the one header.
            // Example: current -1 becomes 0, which reloads the frequent view. Current 2 becomes 3,
            // which reloads category 2.
            onCategoryItemClick(mCategoryAdapter.getCurrent() + 1);
        }
    }
    /**
     * Shows category rows and keeps the selected row's adapter index for the activity.
     */
    class CategoryAdapter extends CursorAdapter {
        /**
         * Adapter index of the highlighted category. The activity sets -1 when the header is
         * selected.
         */
        protected int mCurrent = 0;

        public CategoryAdapter(Context context, Cursor c, boolean autoRefresh) {
            super(context, c, autoRefresh);
        }
        public void setCurrent(int current) {
            mCurrent = current;
        }
        public int getCurrent() {
            return mCurrent;
        }

        @Override
        public GoodsCategory getItem(int position) {
            // Moves the shared cursor to the row and builds a GoodsCategory from the columns
            // there.
            getCursor().moveToPosition(position);
            try {
                return (GoodsCategory) GoodsCategory.createFromCursor(getCursor(), GoodsCategory.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Reached only when reflective construction throws. Callers then get null.
            return null;
        }

        /**
         * Makes a new view to hold the data pointed to by cursor.
         *
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already
         *                moved to the correct position.
         * @param parent  The parent to which the new view is attached to
         * @return the newly created view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.child_item_layout, null);
        }

        /**
         * Bind an existing view to the data pointed to by cursor
         *
         * @param view    Existing view, returned earlier by newView
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already
         *                moved to the correct position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows are recycled, so both colour branches below always set text and background
            // together.
            TextView textView = (TextView) view.findViewById(R.id.childItemTextViewLeft);
            textView.setTextColor(getResources().getColor(R.color.black2));

            int nameIndex = cursor.getColumnIndex("name");
            String name = cursor.getString(nameIndex);
            textView.setText(name);

            // The cursor position equals the adapter index, the same numbering as mCurrent.
            int position = cursor.getPosition();

            if (position == mCurrent) {
                textView.setTextColor(context.getResources().getColor(R.color.white));
                view.setBackgroundColor(context.getResources().getColor(R.color.blue));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.black2));
                view.setBackgroundColor(Color.parseColor("#EEEEEE"));
            }
        }
    }

    /**
     * Shows goods rows by name. getItem turns a row back into a Goods object for the click,
     * long-click and result handlers.
     */
    class GoodsAdapter extends CursorAdapter {
        public GoodsAdapter(Context context, Cursor c, boolean autoRefresh) {
            super(context, c, autoRefresh);
        }
        @Override
        public Goods getItem(int position) {
            // Positions the cursor, then builds the Goods by reflection from that row.
            getCursor().moveToPosition(position);
            try {
                return (Goods) Goods.createFromCursor(getCursor(), Goods.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Reached only when reflective construction throws. Callers then get null.
            return null;
        }

        /**
         * Makes a new view to hold the data pointed to by cursor.
         *
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already
         *                moved to the correct position.
         * @param parent  The parent to which the new view is attached to
         * @return the newly created view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.child_item_layout, null);
        }

        /**
         * Bind an existing view to the data pointed to by cursor
         *
         * @param view    Existing view, returned earlier by newView
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already
         *                moved to the correct position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Only the name is shown, and goods rows are never highlighted.
            TextView textView = (TextView) view.findViewById(R.id.childItemTextViewLeft);
            textView.setTextColor(getResources().getColor(R.color.black2));

            int nameIndex = cursor.getColumnIndex("name");
            String name = cursor.getString(nameIndex);
            textView.setText(name);
        }
    }
}
