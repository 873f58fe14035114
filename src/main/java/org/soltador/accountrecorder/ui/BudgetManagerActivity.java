/*
 * Monthly budget screen that lists every GoodsCategory of type 1 joined to its Budget row, shows a
 * separate total budget, and compares both with this month's spending. Tapping a row or the total
 * view opens NumberKeybordActivity with request code 1. mPosition remembers the tapped target, and
 * onActivityResult stores the entered amount while keeping the total at least the sum of category
 * budgets. A background thread fetches per-category spending into mSpendMap, then refreshes the
 * list and the total view on the UI thread.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.ProgressBar;

/**
 * 预算管理界面
 * 为每月预算，进入界面默认显示消费类型的子类，重点显示本月的预算花费
 */
public class BudgetManagerActivity extends BaseActivity {

    ListView mListView;
    BudgetAdapter mAdapter;
    Cursor mCursor;
    /**
     * Index of the row being edited, or -1 when the total budget is the target; set before each
     * keypad launch and read in onActivityResult.
     */
    int mPosition = -1;
    /**
     * This month's spending keyed by category name, matched against the name column in bindView;
     * empty until the background thread fills it.
     */
    HashMap<String, Double> mSpendMap = new HashMap<String, Double>();
    /**
     * While true, bindView shows each full budget as the balance with zero progress instead of
     * reading mSpendMap.
     */
    boolean mGetting = false;
    View mTotalBudget;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_manager_layout);
        setTitle("每月预算");
        mListView = (ListView)findViewById(R.id.list);
        mAdapter = new BudgetAdapter(this, null, true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mPosition = i;
                Intent intent = new Intent(BudgetManagerActivity.this, NumberKeybordActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        updateListView();
        Button btnClear = (Button) findViewById(R.id.clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BudgetManagerActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("确定清空吗?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DB db = DB.getInstance(BudgetManagerActivity.this);
                        db.removeAll(Budget.class);
                        db.removeSetting("total_budget");
                        updateListView();
                        // After the wipe updateTotalBudget finds no total row, so it adds one with
                        // amount 0, which is then drawn as unset.
                        updateTotalBudget(0.0);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        });
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DB db = DB.getInstance(getApplicationContext());
                // Only the last month entry is used, and its minTimeStamp and maxTimeStamp bound
                // the spending query; with no entries mSpendMap is left as it was.
                ArrayList<MyExpandableListAdapter.Entry> entries = Utility.buildMonthEntrys(BudgetManagerActivity.this, -1);
                if(entries != null && entries.size() > 0) {
                    MyExpandableListAdapter.Entry entry = entries.get(entries.size() - 1);
                    HashMap<String, Double> map = db.getCategoryStatisticsByMonth(1,entry.minTimeStamp, entry.maxTimeStamp);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigning on the UI thread means mSpendMap is only written on the
                            // thread that reads it in bindView.
                            mSpendMap = map;
                            mAdapter.notifyDataSetChanged();
                            mGetting = false;
                        }
                    });
                }
                // This runnable is posted from the worker, so it runs only after onCreate has
                // returned and mTotalBudget is set. With no total, the unset state is drawn
                // directly without writing a Budget row, unlike updateTotalBudget.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        double total = getTotalBudget();
                        if(total != 0){
                            updateTotalBudget(total);
                        } else {
                            ProgressBar totalPercent = (ProgressBar)mTotalBudget.findViewById(R.id.totalPercentBar);
                            TextView totalAmountText = (TextView)mTotalBudget.findViewById(R.id.totalAmountText);
                            TextView leftTextView = (TextView)mTotalBudget.findViewById(R.id.totalLeftText);
                            totalAmountText.setText("未设置");
                            totalPercent.setProgress(0);
                            leftTextView.setText("余额:0");
                        }
                    }
                });
            }
        });
        t.start();
        mTotalBudget = findViewById(R.id.totalBudget);
        mTotalBudget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPosition = -1;
                Intent intent = new Intent(BudgetManagerActivity.this, NumberKeybordActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void updateListView() {
        DB db = DB.getInstance(this);
        SQLiteDatabase sqLiteDatabase = db.getSqLiteDatabase();
        // The left join keeps categories that have no budget, with null Budget columns. category
        // is aliased from GoodsCategory._id so a new budget still knows its category, and _id
        // comes from Budget; when it reads as 0, onActivityResult adds a new row instead of
        // updating.
        String sql = "select GoodsCategory._id as cid, GoodsCategory.name as name, Budget._id as _id, GoodsCategory._id as category, Budget.amount as amount, Budget.frequency as frequency, Budget.category_name as category_name, Budget.ac_type as ac_type from GoodsCategory left join Budget on GoodsCategory._id = Budget.category where GoodsCategory.type = 1";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        Cursor oldCursor = mAdapter.getCursor();
        // The previous cursor is closed before the new one is installed so repeated refreshes do
        // not leave cursors open.
        if(oldCursor != null){
            oldCursor.close();
        }
        mAdapter.changeCursor(cursor);
        mCursor = cursor;
    }

    private double queryAllBudget(){
        DB db = DB.getInstance(this);
        SQLiteDatabase sqLiteDatabase = db.getSqLiteDatabase();
        // Sums the category budgets but leaves out the total row stored with category -1; budgets
        // of 300 and 200 give 500.
        Cursor cursor = sqLiteDatabase.rawQuery("select sum(amount) as total from Budget where category <> -1", null);
        double result = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()){
                result = cursor.getDouble(cursor.getColumnIndex("total"));
            }
            cursor.close();
        }
        return result;
    }

    private void updateTotalBudget(double result) {
        DB db = DB.getInstance(this);
        // the total budget is stored as a Budget row with category -1
        Budget totalBudget = (Budget) db.query(Budget.class, "category=?", new String[]{String.valueOf(-1)});
        // An existing total row is updated in place; otherwise a new one is added with frequency
        // and ac_type 0.
        if(totalBudget != null) {
            totalBudget.amount = result;
            db.update(Budget.class, totalBudget._id, totalBudget);
        } else {
            totalBudget = new Budget();
            totalBudget.amount = result;
            totalBudget.category = -1;
            totalBudget.frequency = 0;
            totalBudget.ac_type = 0;
            db.addEntity(totalBudget);
        }
        ProgressBar totalPercent = (ProgressBar)mTotalBudget.findViewById(R.id.totalPercentBar);
        TextView totalAmountText = (TextView)mTotalBudget.findViewById(R.id.totalAmountText);
        TextView leftTextView = (TextView)mTotalBudget.findViewById(R.id.totalLeftText);
        if(result == 0) {
            totalAmountText.setText("未设置");
            totalPercent.setProgress(0);
            leftTextView.setText("余额:0");
        } else {
            totalAmountText.setText(String.format("金额:%.2f", result));
            // Month spending comes from the monthSpend entry of Utility.doStatisticsByDate and
            // counts as 0 when that key is absent.
            HashMap<String, Double> doubleHashMap = Utility.doStatisticsByDate(this);
            double cost = 0;
            if(doubleHashMap.containsKey("monthSpend")){
                cost = doubleHashMap.get("monthSpend");
            }
            double left = result - cost;
            leftTextView.setText(String.format("余额:%.2f", left));
            // A total of 1000 with 250 spent gives a balance of 750 and a bar at 25; with 1200
            // spent the balance is -200 and the bar is full.
            if(left <= 0) {
                totalPercent.setProgress(100);
            } else {
                totalPercent.setProgress((int)((cost / result) * 100));
            }
        }
    }

    private double getTotalBudget() {
        DB db = DB.getInstance(this);
        Budget budget = (Budget) db.query(Budget.class,"category=?",new String[]{String.valueOf(-1)});
        // A missing total row reads as 0, which callers treat as no total being set.
        return budget == null ? 0 : budget.amount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK && data != null) {
            double result = data.getDoubleExtra("data", 0);
            if(mPosition != -1) {
                int position = mPosition;
                Budget budget = mAdapter.getItem(position);
                budget.amount = result;
                DB db = DB.getInstance(this);
                // An _id of 0 marks a category with no Budget row yet, so it is inserted rather
                // than updated.
                if(budget._id == 0) {
                    db.addEntity(budget);
                } else {
                    db.update(Budget.class, budget._id, budget);
                }
                updateListView();
                double totalBudget = getTotalBudget();
                try {
                    // With a total of 1000 and category budgets now summing to 1200, the total is
                    // raised to 1200, and a smaller sum leaves it alone. With no total yet, the
                    // entered category amount becomes the total.
                    if(totalBudget != 0) {
                        double allBudgets = queryAllBudget();
                        if(allBudgets > totalBudget) {
                            updateTotalBudget(allBudgets);
                        }
                    } else {
                        updateTotalBudget(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A total below the sum of category budgets is refused with a toast and nothing is
                // saved; with a sum of 1200, entering 1000 is refused and 1500 is stored.
                double allBudgets = queryAllBudget();
                if(allBudgets > result) {
                    Toast.makeText(this, "总预算不能小于各分类的预算总和!", Toast.LENGTH_LONG).show();
                } else {
                    updateTotalBudget(result);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mCursor != null){
            mCursor.close();
        }
    }

    private class BudgetAdapter extends CursorAdapter{

        public BudgetAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View v = getLayoutInflater().inflate(R.layout.budget_item_layout, null);
            return v;
        }

        @Override
        public Budget getItem(int position) {
            // Moves the cursor to the requested row and builds a detached Budget from it, which
            // reaches the database only when the caller saves it.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            int category = cursor.getInt(cursor.getColumnIndex("category"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
            int acType = cursor.getInt(cursor.getColumnIndex("ac_type"));
            // category_name is taken from the GoodsCategory name, so it is filled even for
            // categories without a budget.
            String category_name = cursor.getString(cursor.getColumnIndex("name"));
            Budget budget = new Budget();
            budget._id = _id;
            budget.category = category;
            budget.amount = amount;
            budget.frequency = frequency;
            budget.category_name = category_name;
            budget.ac_type = acType;
            return budget;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView categoryTextView = (TextView)view.findViewById(R.id.categoryName);
            TextView amountTextView = (TextView)view.findViewById(R.id.amountText);
            TextView leftTextView = (TextView)view.findViewById(R.id.leftText);
            ProgressBar progress = (ProgressBar)view.findViewById(R.id.percentBar);

            String category = cursor.getString(cursor.getColumnIndex("name"));
            categoryTextView.setText(category);
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String format = "余额:%.2f";
            // An amount of 0 or less, as for a category with no budget, is shown as unset with an
            // empty bar.
            if(amount > 0) {
                amountTextView.setText("金额:" + amount);
                if(mGetting) {
                    progress.setProgress(0);
                    leftTextView.setText(String.format(format, amount));
                } else if(mSpendMap.containsKey(category)) {
                    double cost = mSpendMap.get(category);
                    double left = amount - cost;
                    leftTextView.setText(String.format(format, left));
                    if(left <= 0) {
                        progress.setProgress(100);
                    } else {
                        progress.setProgress((int)((cost / amount) * 100));
                    }
                } else {
                    progress.setProgress(0);
                    leftTextView.setText(String.format(format, amount));
                }
            } else {
                progress.setProgress(0);
                leftTextView.setText("余额:0");
                amountTextView.setText("未设置");
            }
        }
    }
}
