/*
 * Searches credit records between two dates, optionally narrowed by address and memo text, and
 * shows them either as a flat list or as an expandable list grouped by day, month, goods, category
 * or account, with income, expense and net totals. The date buttons, quick-range menu items, text
 * edits, the grouping radio group and a return from the detail screen all lead into doQuery.
 * doQuery clears what is shown, shows the loading view and starts a QueryRunnable on a new thread;
 * that thread builds SQL, runs DB.search and posts the result back through mHandler. On the main
 * thread mResults is replaced, regrouped into mHashMap by the checked radio button, and a closing
 * -1 message hides the loading view and writes the totals. mResults, mHashMap and mType are shared
 * by the adapters, the grouping methods and the handler, so each grouping method sets mType before
 * it hands the map to ExpandAdapter.setData.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenuHelper;
import org.soltador.utils.ExportUtil;

/**
 * Serves as the click listener for the export, date, more and quick-range views registered in
 * onCreate.
 */
public class AdvanceSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Latest query result, read by the flat adapter, every grouping method and the export writers.
     * The background query replaces this reference, rather than its contents, on the main thread.
     */
    ArrayList<Credit> mResults = new ArrayList<Credit>();
    SearchAdapter mAdapter;
    ListView mSimpleList;
    /**
     * Maps each group key to its credits and is rebuilt by each on*Checked method. ExpandAdapter
     * reads it directly for counts and children, so it must stay in step with the adapter's key
     * array.
     */
    HashMap<String, ArrayList<Credit>> mHashMap = new HashMap<String, ArrayList<Credit>>();
    ExpandableListView mExpandableListView;
    ExpandAdapter mExpandAdapter;
    EditText mAddressText;
    EditText mMemoText;
    Button mBtnStartDate;
    Button mBtnEndDate;
    Button mButton;
    /**
     * Credit dates from DB.getAllCreditDatesList, used only in onCreate to seed the two date
     * buttons.
     */
    ArrayList<String> mDates;
    Button mBtnExport;
    /**
     * Grouping modes stored in mType: FILTER_NONE selects the flat list and the others select the
     * expandable list.
     */
    private final int FILTER_NONE = -1;
    private final int FILTER_DATE = 0;
    private final int FILTER_MONTH = 1;
    private final int FILTER_GOODS = 2;
    private final int FILTER_CATEGORY = 3;
    private final int FILTER_ACCOUNT = 4;

    /**
     * Quick-range menu (week, month, quarter), opened by the easySet view.
     */
    PopupMenuHelper mPopupMenuHelper;
    /**
     * Export format menu, opened by the export button; each choice asks for confirmation first.
     */
    PopupMenuHelper mExportPopupMenuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advance_search_activity);
        setTitle("高级搜索");

        // Every edit of the address or memo field schedules its own doQuery 100 ms later. Earlier
        // scheduled runs are not cancelled, so quick typing starts several queries, and each one
        // posts its own result when it finishes.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doQuery();

                    }
                }, 100);

            }
        };

        // The second filter row starts hidden; the more button toggles it.
        View secondLine = findViewById(R.id.secondLine);
        secondLine.setVisibility(View.GONE);
        View secondDivider = findViewById(R.id.secondDivider);
        secondDivider.setVisibility(View.GONE);

        mBtnExport = (Button) findViewById(R.id.export);
        mBtnExport.setOnClickListener(this);
        mAddressText = (EditText) findViewById(R.id.addressEdit);
        mMemoText = (EditText) findViewById(R.id.memoEdit);
        mAddressText.addTextChangedListener(watcher);
        mMemoText.addTextChangedListener(watcher);

        mSimpleList = (ListView) findViewById(R.id.simpleList);
        // In the flat list a row position indexes mResults directly. This matches the rows because
        // the simple adapter is given mResults on every update.
        mSimpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AdvanceSearchActivity.this, BillsDetailActivity.class);
                Credit credit = mResults.get(position);
                intent.putExtra("id", credit._id);
                intent.putExtra("ac_type", credit.ac_type);
                intent.putExtra("type", credit.type);
                intent.putExtra("price", credit.price);
                intent.putExtra("goods", credit.goods);
                intent.putExtra("category", credit.category);
                intent.putExtra("date", credit.date);
                // The address goes under the key addres as written, and the receiving screen has
                // to read that same key.
                intent.putExtra("addres", credit.address);
                intent.putExtra("memo", credit.memo);
                // The SHOW_DATA request code makes onActivityResult run the search again when the
                // detail screen returns.
                AdvanceSearchActivity.this.startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);
            }
        });


        mExpandableListView = (ExpandableListView) findViewById(R.id.expandList);
        // Stays hidden until a grouped mode is chosen or a query finishes in one.
        mExpandableListView.setVisibility(View.GONE);
        mExpandAdapter = new ExpandAdapter(this);
        mExpandableListView.setAdapter(mExpandAdapter);

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(AdvanceSearchActivity.this, BillsDetailActivity.class);
                // getChild looks the credit up through the adapter's sorted key array, so the
                // positions match the rows the user sees.
                Credit credit = (Credit) mExpandAdapter.getChild(groupPosition, childPosition);
                intent.putExtra("id", credit._id);
                intent.putExtra("ac_type", credit.ac_type);
                intent.putExtra("type", credit.type);
                intent.putExtra("price", credit.price);
                intent.putExtra("goods", credit.goods);
                intent.putExtra("category", credit.category);
                intent.putExtra("date", credit.date);
                intent.putExtra("addres", credit.address);
                intent.putExtra("memo", credit.memo);
                // Only the grouped list passes the group and child positions along.
                intent.putExtra("groupPosition", groupPosition);
                intent.putExtra("childPosition", childPosition);
                AdvanceSearchActivity.this.startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);
                return false;
            }
        });

        mBtnStartDate = (Button) findViewById(R.id.startDate);
        mBtnEndDate = (Button) findViewById(R.id.endDate);
        // Both date buttons open a date picker through onClick, which passes the button itself to
        // onSetDate.
        mBtnStartDate.setOnClickListener(this);
        mBtnEndDate.setOnClickListener(this);

        Button more = (Button) findViewById(R.id.more);
        more.setOnClickListener(this);
        more.setText("更多");
        View easySet = findViewById(R.id.easySet);
        easySet.setOnClickListener(this);

        // Quick ranges are computed from the current time and written into the date buttons as
        // formatted strings. doQuery then reads those texts back, so the button text is the only
        // place the range is held.
        mPopupMenuHelper = new PopupMenuHelper(this, new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Calendar calendar = Calendar.getInstance();
                long time = System.currentTimeMillis();
                calendar.setTimeInMillis(time);
                // Kept so the week case can step back and forward from today by day of year. A
                // lenient Calendar carries a day of year below 1 or past the year's end into the
                // neighbouring year.
                int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                switch (item.getItemId()) {
                    case R.id.menu_current_week: {
                        calendar.setTimeInMillis(time);
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        // days back to the first day of the week and forward to its last day
                        int pre, next;
                        // Worked example with a week start of 2: on a day-of-week of 4, pre = 2
                        // and next = 6 - 4 + 2 = 4, so the range runs from 2 days before to 4 days
                        // after today. On a day-of-week of 1, pre = 1 + 5 = 6 and next = 2 - 1 - 1
                        // = 0.
                        if (dayOfWeek >= Utility.WEEK_START_DATE) {
                            pre = dayOfWeek - Utility.WEEK_START_DATE;
                        } else {
                            pre = dayOfWeek + (7 - Utility.WEEK_START_DATE);
                        }

                        if (dayOfWeek >= Utility.WEEK_START_DATE) {
                            next = 6 - dayOfWeek + Utility.WEEK_START_DATE;
                        } else {
                            next = Utility.WEEK_START_DATE - dayOfWeek - 1;
                        }

                        // The start is set first, then calendar is reset to now before next is
                        // added, so both offsets are measured from today.
                        calendar.set(Calendar.DAY_OF_YEAR, currentDayOfYear - pre);
                        mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        calendar.setTimeInMillis(time);
                        calendar.set(Calendar.DAY_OF_YEAR, currentDayOfYear + next);
                        mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        break;
                    }
                    case R.id.menu_current_month: {
                        calendar.setTimeInMillis(time);

                        // Day 1 and the month's actual last day, such as 30 for April or 28 or 29
                        // for February.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                        mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        break;
                    }
                    case R.id.menu_curretn_acc: {
                        calendar.setTimeInMillis(time);
                        int month = calendar.get(Calendar.MONTH);
                        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, and the
                        // branches below map 1-3, 4-6, 7-9 and 10-12 to their quarter. For month 5
                        // the start becomes month index 3, day 1, and the end becomes month index
                        // 5, day 30.
                        month = month + 1;

                        if (month >= 0 && month <= 3) {
                            // MONTH is set before DAY_OF_MONTH, and the fields are only resolved
                            // when getTimeInMillis runs, so the pair is read together.
                            calendar.set(Calendar.MONTH, 0);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                            calendar.set(Calendar.MONTH, 2);
                            calendar.set(Calendar.DAY_OF_MONTH, 31);
                            mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));

                        } else if (month >= 4 && month <= 6) {
                            calendar.set(Calendar.MONTH, 3);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                            calendar.set(Calendar.MONTH, 5);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                            mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        } else if (month >= 7 && month <= 9) {
                            calendar.set(Calendar.MONTH, 6);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                            calendar.set(Calendar.MONTH, 8);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                            mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        } else if (month >= 10 && month <= 12) {
                            calendar.set(Calendar.MONTH, 9);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            mBtnStartDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                            calendar.set(Calendar.MONTH, 11);
                            calendar.set(Calendar.DAY_OF_MONTH, 31);
                            mBtnEndDate.setText(Utility.getFormatedDateString(calendar.getTimeInMillis()));
                        }
                        break;
                    }
                }
                // Runs after whichever case set the buttons. An item id not handled above leaves
                // the dates unchanged and still queries again.
                doQuery();
                return false;
            }
        }, R.menu.menu_advance);

        mExportPopupMenuHelper = new PopupMenuHelper(this, new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen item id is captured as final so that the dialog listener can pass it
                // to onExport. The message shows the current date range from the buttons.
                final int menuItemId = item.getItemId();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive one exports.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onExport(menuItemId);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceSearchActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("是否导出" + mBtnStartDate.getText() + "到" + mBtnEndDate.getText() + "的账单?");
                builder.setPositiveButton("是", listener);
                builder.setNegativeButton("否", listener);
                builder.show();
                return false;
            }
        }, R.menu.menu_advance_export);
        // Changing the grouping mode queries again and switches the layout.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // doQuery clears mResults in place before the switch runs, so the on*Checked call
                // below groups an empty list and mostly sets mType and visibility. The real
                // grouping is redone when the query result is posted back and the checked button
                // is read again.
                doQuery();
                switch (checkedId) {

                    case R.id.groupNone: {
                        onNoneChecked();
                        break;
                    }
                    case R.id.groupDate: {
                        onDateChecked();
                        break;
                    }
                    case R.id.groupMonth: {
                        onMonthChecked();
                        break;
                    }
                    case R.id.groupGoods: {
                        onGoodsChecked();
                        break;
                    }
                    case R.id.groupCategory: {
                        onCategoryChecked();
                        break;
                    }
                    case R.id.groupAccount: {
                        onAccountChecked();
                        break;
                    }
                }
            }
        });

        // Seeds the date range from existing credit dates: the last list entry goes to the start
        // button and the first to the end button, and a single date fills both.
        DB db = DB.getInstance(this);
        mDates = db.getAllCreditDatesList();
        if (mDates.size() > 0) {
            mBtnStartDate.setText(mDates.get(mDates.size() - 1));
        } else {
            Toast.makeText(this, "您还没有记过账哦！", Toast.LENGTH_LONG).show();
            // finish() only asks the activity to close; the rest of onCreate still runs.
            finish();
        }
        if (mDates.size() > 1) {
            mBtnEndDate.setText(mDates.get(0));
        } else if (mDates.size() > 0) {
            mBtnEndDate.setText(mDates.get(mDates.size() - 1));
        }

        // The adapter shares the mResults list object until a query result replaces it through
        // setData.
        mAdapter = new SearchAdapter(mResults);
        mSimpleList.setAdapter(mAdapter);


        // First search over the seeded range; once results arrive, the radio group's current
        // choice decides the layout.
        doQuery();
    }

    /**
     * Maps an export menu item to its writer; any other id does nothing.
     */
    private void onExport(int menuItemId) {
        switch (menuItemId) {
            case R.id.menuExportCSV: {
                this.doExportCSV();
                break;
            }
            case R.id.menuExportHTML: {
                this.doExportHTML();
                break;
            }
            case R.id.menuExportTXT: {
                this.doExportTXT();
                break;
            }
        }
    }

    /**
     * Exports the current mResults, whatever grouping is shown, to a file in the exports folder
     * named start~end plus a suffix. mkdirs runs only when the folder is missing. Unlike the other
     * two writers, this one shows no toast about the outcome.
     */
    protected void doExportHTML() {
        File f = new File("/sdcard/AccountRecorder/exports");
        if (!f.exists()) {
            f.mkdirs();
        }
        String absolutePath = f.getAbsolutePath() + "/" + mBtnStartDate.getText() + "~" + mBtnEndDate.getText() + "账单.html";

        ExportUtil.exportHtml(this, mResults, absolutePath);
    }

    /**
     * Writes the file through ExportUtil.exportCSV and reports the returned flag in a toast. The
     * title argument joins the two dates with a dash.
     */
    protected void doExportCSV() {
        File f = new File("/sdcard/AccountRecorder/exports");
        if (!f.exists()) {
            f.mkdirs();
        }
        String absolutePath = f.getAbsolutePath() + "/" + mBtnStartDate.getText() + "~" + mBtnEndDate.getText() + "账单.csv";

        boolean success = ExportUtil.exportCSV(this, "", mBtnStartDate.getText() + "-" + mBtnEndDate.getText(), mResults, absolutePath);
        if (success) {
            Toast.makeText(this, "文件己导出到" + absolutePath, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "导出失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same exportCSV call as the CSV export, but with a .txt suffix and a tilde between
     * the dates in the title.
     */
    protected void doExportTXT() {
        File f = new File("/sdcard/AccountRecorder/exports");
        if (!f.exists()) {
            f.mkdirs();
        }
        String absolutePath = f.getAbsolutePath() + "/" + mBtnStartDate.getText() + "~" + mBtnEndDate.getText() + "账单.txt";

        boolean success = ExportUtil.exportCSV(this, "", mBtnStartDate.getText() + "~" + mBtnEndDate.getText(), mResults, absolutePath);
        if (success) {
            Toast.makeText(this, "文件己导出到" + absolutePath, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "导出失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Groups mResults by their exact date string. mType is set first because ExpandAdapter.setData
     * picks its sort order from it.
     */
    private void onDateChecked() {
        mType = FILTER_DATE;
        mHashMap.clear();
        // Credits are appended in mResults order, so each group keeps the query's order.
        for (Credit credit : mResults) {
            if (mHashMap.containsKey(credit.date)) {
                ArrayList<Credit> credits = mHashMap.get(credit.date);
                credits.add(credit);
            } else {
                ArrayList<Credit> credits = new ArrayList<Credit>();
                credits.add(credit);
                mHashMap.put(credit.date, credits);
            }
        }

        // Puts the grouped list in view, then hands the rebuilt map to the adapter so its keys and
        // totals match the map.
        mExpandableListView.setVisibility(View.VISIBLE);
        mSimpleList.setVisibility(View.GONE);
        mExpandAdapter.setData(mHashMap);
        mExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Groups by year and month: the first two dash-separated parts of credit.date become the key,
     * joined with the year and month characters that the month comparator searches for. Each date
     * therefore needs at least two dash-separated parts.
     */
    private void onMonthChecked() {
        mType = FILTER_MONTH;
        mHashMap.clear();
        for (Credit credit : mResults) {
            String[] dateStr = credit.date.split("-");
            String key = dateStr[0] + "年" + dateStr[1] + "月";
            if (mHashMap.containsKey(key)) {
                ArrayList<Credit> credits = mHashMap.get(key);
                credits.add(credit);
            } else {
                ArrayList<Credit> credits = new ArrayList<Credit>();
                credits.add(credit);
                mHashMap.put(key, credits);
            }
        }

        mExpandableListView.setVisibility(View.VISIBLE);
        mSimpleList.setVisibility(View.GONE);
        mExpandAdapter.setData(mHashMap);
        mExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Groups by the name of the account whose _id equals credit.ac_type. Credits with no matching
     * account are left out of every group, so group totals can cover fewer credits than the flat
     * list.
     */
    private void onAccountChecked() {
        mType = FILTER_ACCOUNT;
        mHashMap.clear();
        DB db = DB.getInstance(this);
        ArrayList<Account> accounts = db.query(Account.class);
        // A SparseArray keyed by account id gives one lookup per credit. Accounts that share a
        // name share one group.
        SparseArray<Account> m = new SparseArray<Account>();
        for (Account account : accounts) {
            m.append(account._id, account);
        }
        for (Credit credit : mResults) {
            Account account = m.get(credit.ac_type);
            if (account != null) {

                if (mHashMap.containsKey(account.name)) {
                    ArrayList<Credit> credits = mHashMap.get(account.name);
                    credits.add(credit);
                } else {
                    ArrayList<Credit> credits = new ArrayList<Credit>();
                    credits.add(credit);
                    mHashMap.put(account.name, credits);
                }
            }
        }

        m.clear();
        mExpandableListView.setVisibility(View.VISIBLE);
        mSimpleList.setVisibility(View.GONE);
        mExpandAdapter.setData(mHashMap);
        mExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Groups by goods. A HashMap allows one null key, so any credits whose goods is null fall into
     * a single group.
     */
    private void onGoodsChecked() {
        mType = FILTER_GOODS;
        mHashMap.clear();
        for (Credit credit : mResults) {
            if (mHashMap.containsKey(credit.goods)) {
                ArrayList<Credit> credits = mHashMap.get(credit.goods);
                credits.add(credit);
            } else {
                ArrayList<Credit> credits = new ArrayList<Credit>();
                credits.add(credit);
                mHashMap.put(credit.goods, credits);
            }
        }

        mExpandableListView.setVisibility(View.VISIBLE);
        mSimpleList.setVisibility(View.GONE);
        mExpandAdapter.setData(mHashMap);
        mExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Same grouping, keyed by category.
     */
    private void onCategoryChecked() {
        mType = FILTER_CATEGORY;
        mHashMap.clear();
        for (Credit credit : mResults) {
            if (mHashMap.containsKey(credit.category)) {
                ArrayList<Credit> credits = mHashMap.get(credit.category);
                credits.add(credit);
            } else {
                ArrayList<Credit> credits = new ArrayList<Credit>();
                credits.add(credit);
                mHashMap.put(credit.category, credits);
            }
        }

        mExpandableListView.setVisibility(View.VISIBLE);
        mSimpleList.setVisibility(View.GONE);
        mExpandAdapter.setData(mHashMap);
        mExpandAdapter.notifyDataSetChanged();
    }

    /**
     * Switches back to the flat list and hands it mResults, which also recomputes the flat totals.
     */
    private void onNoneChecked() {
        mType = FILTER_NONE;
        mHashMap.clear();
        mSimpleList.setVisibility(View.VISIBLE);
        mExpandableListView.setVisibility(View.GONE);
        mAdapter.setData(mResults);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a date picker seeded from the button's own y-m-d text. The month is reduced by 1
     * because the picker counts months from 0, and raised again when written back. The new text is
     * not zero-padded: month index 2 and day 5 become ...-3-5, which the yyyy-MM-dd parser in
     * doQuery still reads.
     */
    private void onSetDate(final Button button) {

        String dateStr = button.getText().toString();
        String[] split = dateStr.split("-");
        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]) - 1;
        int day = Integer.parseInt(split[2]);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                button.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                // The query is posted so it runs after the picker callback has returned.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        doQuery();

                    }
                });
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Any return from the detail screen with this request code refreshes the search, whatever the
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BillsDetailActivity.SHOW_DATA) {
            doQuery();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.export: {
                mExportPopupMenuHelper.show(v);
                break;
            }
            case R.id.startDate: {
                onSetDate(mBtnStartDate);
                break;
            }
            case R.id.endDate: {
                onSetDate(mBtnEndDate);
                break;
            }
            case R.id.more: {

                // Toggles the second filter row and its divider together and swaps the more
                // button's label to match.
                View secondLine = findViewById(R.id.secondLine);
                if (secondLine.getVisibility() == View.GONE) {
                    secondLine.setVisibility(View.VISIBLE);
                    View secondDivider = findViewById(R.id.secondDivider);
                    secondDivider.setVisibility(View.VISIBLE);
                    Button more = (Button) findViewById(R.id.more);
                    more.setText("隐藏");
                } else {
                    secondLine.setVisibility(View.GONE);
                    View secondDivider = findViewById(R.id.secondDivider);
                    secondDivider.setVisibility(View.GONE);
                    Button more = (Button) findViewById(R.id.more);
                    more.setText("更多");
                }
                break;
            }
            case R.id.easySet: {
                // Opens the quick-range menu anchored to the tapped view.
                mPopupMenuHelper.show(v);
                break;
            }
        }

    }

    /**
     * Empties the display before querying. mResults is cleared in place, and the flat adapter
     * holds that same list. The map is cleared so that getGroupCount returns 0 until new groups
     * are built.
     */
    private void doQuery() {

        mResults.clear();
        mAdapter.setData(mResults);
        mAdapter.notifyDataSetChanged();
        mHashMap.clear();
        mExpandAdapter.notifyDataSetChanged();

        // Both buttons must parse as yyyy-MM-dd. If either fails, the exception is caught, nothing
        // is queried and the loading view is never shown, so the lists stay empty.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start = format.parse(mBtnStartDate.getText().toString());
            Date end = format.parse(mBtnEndDate.getText().toString());
            // Message 0 shows the loading view before the thread starts; the thread later triggers
            // the closing -1 message.
            mHandler.sendEmptyMessage(0);
            QueryRunnable runnable = new QueryRunnable(start.getTime(), end.getTime());
            Thread t = new Thread(runnable);
            t.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries one date range, given in epoch milliseconds, on a background thread. Every view
     * update goes back through mHandler.post.
     */
    private class QueryRunnable implements Runnable {
        long mMin;
        long mMax;

        public QueryRunnable(long min, long max) {
            mMin = min;
            mMax = max;
        }

        @Override
        public void run() {

            // Widens the range to whole days: min moves to midnight of the start day and max to
            // 23:59:59 of the end day, so a credit stamped in the evening of the end day still
            // matches. Milliseconds keep the parsed value, which is zero after a date-only parse.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mMin);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            mMin = calendar.getTimeInMillis();
            calendar.setTimeInMillis(mMax);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            mMax = calendar.getTimeInMillis();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.e("test", "min=" + format.format(new Date(mMin)) + ",max=" + format.format(new Date(mMax)));
            // Both bounds are inclusive, and the text filters below are appended with and.
            String sql = "select * from Credit where credit_timestamp >= " + mMin + " and credit_timestamp <= " + mMax;
            // single quotes in user input are doubled so they stay inside the SQL literal
            if (!TextUtils.isEmpty(mAddressText.getText().toString())) {
                sql += " and address like '%" + mAddressText.getText().toString().replace("'", "''") + "%'";
            }
            if (!TextUtils.isEmpty(mMemoText.getText().toString())) {
                sql += " and memo like '%" + mMemoText.getText().toString().replace("'", "''") + "%'";
            }
            DB db = DB.getInstance(AdvanceSearchActivity.this);
            // mResults is replaced, not refilled, in the posted runnable below on the main thread.
            // The simple adapter keeps the old list until that setData runs.
            final ArrayList<Credit> results = db.search(sql);

            // Everything inside this runnable runs on the main thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // After this reassignment, later doQuery calls clear this new list, which the
                    // flat adapter shares.
                    mResults = results;
                    mAdapter.setData(mResults);
                    mAdapter.notifyDataSetChanged();

                    // Applies the grouping chosen in the radio group to the fresh results. If no
                    // button is checked, mType and the visible list stay as they were.
                    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
                    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == R.id.groupDate) {
                        onDateChecked();
                    } else if (checkedRadioButtonId == R.id.groupMonth) {
                        onMonthChecked();
                    } else if (checkedRadioButtonId == R.id.groupGoods) {
                        onGoodsChecked();
                    } else if (checkedRadioButtonId == R.id.groupCategory) {
                        onCategoryChecked();
                    } else if (checkedRadioButtonId == R.id.groupAccount) {
                        onAccountChecked();
                    } else if (checkedRadioButtonId == R.id.groupNone) {
                        onNoneChecked();
                    }
                    // The summary is refreshed from a later message, after the lists are updated.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mExpandAdapter.notifyDataSetChanged();
                            // The -1 message falls to the handler's default case, which hides the
                            // loading view and writes the totals.
                            mHandler.sendEmptyMessage(-1);
                        }
                    });
                }
            });
        }

    }

    /**
     * Expandable adapter over mHashMap. setData takes the keys, sorts them and computes per-group
     * income and expense. Child rows and counts read mHashMap live through those keys.
     */
    private class ExpandAdapter extends BaseExpandableListAdapter {
        /**
         * mAdd and mSub hold only the last group computed by calculateTotal.
         */
        double mAdd;
        double mSub;
        double[] mTotalAdd;
        double[] mTotalSub;

        /**
         * Sums income over all groups; it returns 0 before the first setData.
         */
        public double getTotalAdd() {
            double total = 0;
            if (mTotalAdd != null) {
                for (double d : mTotalAdd) {
                    total += d;
                }
            }
            return total;
        }

        /**
         * Sums expense over all groups. With positive prices the result is zero or below, because
         * calculateTotal subtracts each expense price.
         */
        public double getTotalSub() {
            double total = 0;
            if (mTotalSub != null) {
                for (double d : mTotalSub) {
                    total += d;
                }
            }
            return total;
        }

        String[] mKeys;
        Context mContext;

        public ExpandAdapter(Context context) {
            mContext = context;
        }

        /**
         * Must be called after every rebuild of mHashMap, because getGroupCount reads the map's
         * size while getGroup indexes mKeys.
         */
        public void setData(HashMap<String, ArrayList<Credit>> map) {
            mKeys = map.keySet().toArray(new String[0]);
            // Per-group totals, filled for every group once the keys are sorted below.
            mTotalAdd = new double[mKeys.length];
            mTotalSub = new double[mKeys.length];

            // Only day and month keys are sorted, newest first; goods, category and account groups
            // keep HashMap iteration order.
            if (mType == FILTER_DATE) {
                Arrays.sort(mKeys, new Comparator<String>() {

                    @Override
                    public int compare(String object1, String object2) {
                        // Compares year, then month, then day, in descending order: a positive
                        // result when object2 is later puts the later key first. For two keys in
                        // the same year and month with days 5 and 9, dd = 4, so the day-9 key
                        // sorts first.
                        String[] g1 = object1.split("-");
                        String[] g2 = object2.split("-");
                        int y1 = Integer.parseInt(g1[0]);
                        int m1 = Integer.parseInt(g1[1]);
                        int y2 = Integer.parseInt(g2[0]);
                        int m2 = Integer.parseInt(g2[1]);

                        int dy = (y2 - y1);
                        int dm = (m2 - m1);

                        if (dy == 0) {
                            if (dm == 0 && mType == FILTER_DATE) {
                                int d1 = Integer.parseInt(g1[2]);
                                int d2 = Integer.parseInt(g2[2]);
                                int dd = d2 - d1;

                                dm = dd;
                            }
                        } else {
                            dm = dy;
                        }

                        return dm;
                    }

                });
            } else if (mType == FILTER_MONTH) {
                Arrays.sort(mKeys, new Comparator<String>() {

                    @Override
                    public int compare(String object1, String object2) {
                        // Reads the year before the year character and the month between the year
                        // and month characters, then sorts newest first. Any parse failure returns
                        // 0, so the two keys count as equal.
                        int ret = 0;
                        try {
                            int yearPos1 = object1.indexOf('年');
                            int monthPos1 = object1.indexOf('月');

                            int yearPos2 = object2.indexOf('年');
                            int monthPos2 = object2.indexOf('月');

                            int y1 = Integer.parseInt(object1.substring(0, yearPos1));
                            int y2 = Integer.parseInt(object2.substring(0, yearPos2));
                            int m1 = Integer.parseInt(object1.substring(yearPos1 + 1, monthPos1));
                            int m2 = Integer.parseInt(object2.substring(yearPos2 + 1, monthPos2));

                            if (y1 == y2) {
                                ret = m2 - m1;
                            } else {
                                ret = y2 - y1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return ret;
                    }

                });
            }
            // Totals are computed after sorting, so mTotalAdd[i] and mTotalSub[i] belong to the
            // group shown at position i.
            for (int i = 0; i < mKeys.length; i++) {
                calculateTotal(i, mKeys[i]);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Reads mHashMap live, so it relies on mKeys having been refreshed by setData from the
            // current map.
            return mHashMap.get(mKeys[groupPosition]).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // A new row is inflated only when there is none to reuse, and both branches bind the
            // same data. The memo shows only when it is non-empty. Types 0 and 3 show as a green
            // +price with the category; every other type shows as a red -price with goods, or with
            // the category when goods is empty.
            if (convertView == null) {

                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.child_item_layout, null);

                ImageView image = (ImageView) v.findViewById(R.id.image);
                if (image != null) {
                    image.setVisibility(View.VISIBLE);
                }
                ImageView childItemImage = (ImageView) v.findViewById(R.id.childItemImage);
                TextView leftTextView = (TextView) v.findViewById(R.id.childItemTextViewLeft);
                TextView righTextView = (TextView) v.findViewById(R.id.childItemTextViewRight);
                TextView memoTextView = (TextView) v.findViewById(R.id.childItemMemo);

                Credit credit = (Credit) getChild(groupPosition, childPosition);

                if (TextUtils.isEmpty(credit.memo)) {
                    memoTextView.setVisibility(View.GONE);
                } else {
                    memoTextView.setVisibility(View.VISIBLE);
                    memoTextView.setText(credit.memo);
                }

                if (credit.type == 0 || credit.type == 3) {
                    leftTextView.setText(credit.category);
                    righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                    righTextView.setText("+" + String.valueOf(credit.price));
                } else {

                    // Type 2 also shows the item image.
                    if (credit.type == 2) {
                        childItemImage.setVisibility(View.VISIBLE);
                    } else {
                        childItemImage.setVisibility(View.INVISIBLE);
                    }
                    if (TextUtils.isEmpty(credit.goods)) {
                        leftTextView.setText(credit.category);
                    } else {
                        leftTextView.setText(credit.goods);
                    }
                    righTextView.setTextColor(mContext.getResources().getColor(R.color.red));
                    righTextView.setText("-" + String.valueOf(credit.price));
                }
                // Stores the credit as the row's tag.
                v.setTag(credit);

                TextView dateTextView = (TextView) v.findViewById(R.id.dateTextView);
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(credit.date);

                convertView = v;
            } else {
                // Reused row: every field is bound again because the row may still show another
                // credit.
                ImageView childItemImage = (ImageView) convertView.findViewById(R.id.childItemImage);
                TextView leftTextView = (TextView) convertView.findViewById(R.id.childItemTextViewLeft);
                TextView righTextView = (TextView) convertView.findViewById(R.id.childItemTextViewRight);
                TextView memoTextView = (TextView) convertView.findViewById(R.id.childItemMemo);

                Credit credit = (Credit) getChild(groupPosition, childPosition);

                if (TextUtils.isEmpty(credit.memo)) {
                    memoTextView.setVisibility(View.GONE);
                } else {
                    memoTextView.setVisibility(View.VISIBLE);
                    memoTextView.setText(credit.memo);
                }

                if (credit.type == 0 || credit.type == 3) {
                    childItemImage.setVisibility(View.INVISIBLE);
                    leftTextView.setText(credit.category);
                    righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                    righTextView.setText("+" + String.valueOf(credit.price));
                } else {
                    if (credit.type == 2) {
                        childItemImage.setVisibility(View.VISIBLE);
                    } else {
                        childItemImage.setVisibility(View.INVISIBLE);
                    }
                    if (TextUtils.isEmpty(credit.goods)) {
                        leftTextView.setText(credit.category);
                    } else {
                        leftTextView.setText(credit.goods);
                    }
                    righTextView.setTextColor(mContext.getResources().getColor(R.color.red));
                    righTextView.setText("-" + String.valueOf(credit.price));
                }
                convertView.setTag(credit);

                TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(credit.date);

            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Looks the key up in the live map. After doQuery clears the map, getGroupCount is 0,
            // so no group index is requested until setData has run.
            return mHashMap.get(mKeys[groupPosition]).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mKeys[groupPosition];
        }

        @Override
        public int getGroupCount() {
            // Counts the live map, not mKeys. doQuery relies on this to show no groups right after
            // clearing the map, without calling setData.
            return mHashMap.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Sums one group: types 0 and 3 add to total and totalAdd, and all other types subtract
         * from total and totalSub; the two sums are stored at index group. Example: incomes of 100
         * and 20 with one expense of 30 give total 90, totalAdd 120 and totalSub -30. A missing
         * key returns 0 and leaves the stored values untouched.
         */
        private double calculateTotal(int group, String catelogy) {

            double total = 0, totalAdd = 0, totalSub = 0;
            ArrayList<Credit> list = mHashMap.get(catelogy);
            if (list == null) {
                total = 0;
            } else {

                for (Credit credit : list) {
                    if (credit.type == 0 || credit.type == 3) {
                        total += credit.price;
                        totalAdd += credit.price;
                    } else {
                        total -= credit.price;
                        totalSub -= credit.price;
                    }
                }

                mAdd = totalAdd;
                mSub = totalSub;
                mTotalAdd[group] = mAdd;
                mTotalSub[group] = mSub;
            }

            return total;

        }

        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {

            String category = mKeys[group];
            // The group's totals are recomputed on every bind, so the amounts shown come from the
            // arrays just refreshed.
            Double total = calculateTotal(group, category);
            TextView leftTextView, rightTextView, rightTextView2, middleTextView;
            View btnMore;
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.group_item_layout, null);

                leftTextView = (TextView) v.findViewById(R.id.groupItemTextViewLeft);
                rightTextView = (TextView) v.findViewById(R.id.groupItemTextViewRight);
                rightTextView2 = (TextView) v.findViewById(R.id.groupItemTextViewRight2);
                middleTextView = (TextView) v.findViewById(R.id.groupItemTextViewMiddle);
                btnMore = v.findViewById(R.id.btnMore);
                String title = (String) getGroup(group);
                leftTextView.setText(title);
                convertView = v;
            } else {
                leftTextView = (TextView) convertView.findViewById(R.id.groupItemTextViewLeft);
                rightTextView = (TextView) convertView.findViewById(R.id.groupItemTextViewRight);
                rightTextView2 = (TextView) convertView.findViewById(R.id.groupItemTextViewRight2);
                middleTextView = (TextView) convertView.findViewById(R.id.groupItemTextViewMiddle);
                btnMore = convertView.findViewById(R.id.btnMore);
                String title = (String) getGroup(group);
                leftTextView.setText(title);
            }

            // Amount views are filled only for non-empty keys; a null or empty key shows just its
            // title.
            if (!TextUtils.isEmpty(category)) {
                rightTextView = (TextView) convertView.findViewById(R.id.groupItemTextViewRight);
                rightTextView2 = (TextView) convertView.findViewById(R.id.groupItemTextViewRight2);
                middleTextView = (TextView) convertView.findViewById(R.id.groupItemTextViewMiddle);
                String money = String.format("%.2f", total);
                String rightText1 = String.format("+%.2f", mTotalAdd[group]);
                String rightText2 = String.format("%.2f", mTotalSub[group]);

                middleTextView.setText(money);
                rightTextView.setTextSize(14);
                rightTextView.setText(rightText1);
                rightTextView2.setTextSize(14);
                rightTextView2.setText(rightText2);

                rightTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                rightTextView2.setTextColor(mContext.getResources().getColor(R.color.red));
                // The net amount is green when zero or positive and red when negative.
                if (total >= 0) {
                    middleTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                } else {
                    middleTextView.setTextColor(mContext.getResources().getColor(R.color.red));

                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

    }

    /**
     * Current grouping mode, set by the on*Checked methods and read by the handler and by
     * ExpandAdapter.setData.
     */
    int mType = -1;
    /**
     * Handler created with the activity on the main thread; the posted query runnables also run on
     * it. A what of 0 shows the loading view and hides both lists, 2 does nothing, and any other
     * value ends a query: it hides the loading view, shows the list that fits mType and writes the
     * totals.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    mSimpleList.setVisibility(View.GONE);
                    mExpandableListView.setVisibility(View.GONE);
                    break;
                case 2:

                    break;
                default: {
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    if (mType == FILTER_NONE) {
                        mSimpleList.setVisibility(View.VISIBLE);
                        mExpandableListView.setVisibility(View.GONE);
                    } else {
                        mSimpleList.setVisibility(View.GONE);
                        mExpandableListView.setVisibility(View.VISIBLE);
                    }

                    TextView total = (TextView) findViewById(R.id.total);
                    TextView totalAdd = (TextView) findViewById(R.id.totalAdd);
                    TextView totalSub = (TextView) findViewById(R.id.totalSub);

                    double add, sub;
                    // Totals come from the adapter in use. The flat one keeps sums for the whole
                    // result; the expandable one sums its groups, which in account mode leaves out
                    // credits without a known account.
                    if (mType == FILTER_NONE) {
                        add = mAdapter.getTotalAdd();
                        sub = mAdapter.getTotalSub();
                    } else {
                        add = mExpandAdapter.getTotalAdd();
                        sub = mExpandAdapter.getTotalSub();
                    }

                    // Because sub is built by subtraction, add + sub is the net: add 120 and sub
                    // -30 show as 90.00.
                    total.setText("总合计:" + String.format("%.2f", add + sub));
                    totalAdd.setText(String.format("+%.2f", add));
                    totalSub.setText(String.format("%.2f", sub));
                }
            }
        }
    };
    /**
     * Flat list adapter over a shared list. Totals are computed only in setData, so they stay 0
     * until setData is first called.
     */
    private class SearchAdapter extends BaseAdapter {
        ArrayList<Credit> mCredits = new ArrayList<Credit>();
        double mTotalAdd;
        double mTotalSub;

        public SearchAdapter(ArrayList<Credit> credits) {
            // Keeps the caller's list object, so clearing mResults in doQuery empties this adapter
            // too.
            mCredits = credits;
        }

        public double getTotalAdd() {
            return mTotalAdd;
        }

        public double getTotalSub() {
            return mTotalSub;
        }

        /**
         * Swaps the list and recomputes the totals; callers then call notifyDataSetChanged to
         * redraw.
         */
        public void setData(ArrayList<Credit> credits) {
            mCredits = credits;
            calculateTotal();
        }

        @Override
        public int getCount() {
            return mCredits.size();
        }

        @Override
        public Object getItem(int position) {
            return mCredits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the same income and expense rule as the expandable adapter, applied to the whole
         * list.
         */
        private double calculateTotal() {
            double total = 0, totalAdd = 0, totalSub = 0;
            ArrayList<Credit> list = mCredits;
            if (list == null) {
                total = 0;
            } else {

                for (Credit credit : list) {
                    if (credit.type == 0 || credit.type == 3) {
                        total += credit.price;
                        totalAdd += credit.price;
                    } else {
                        total -= credit.price;
                        totalSub -= credit.price;
                    }
                }

                mTotalAdd = totalAdd;
                mTotalSub = totalSub;
            }

            return total;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View v = getLayoutInflater().inflate(R.layout.child_item_layout, null);

            ImageView image = (ImageView) v.findViewById(R.id.image);
            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }
            ImageView childItemImage = (ImageView) v.findViewById(R.id.childItemImage);
            TextView leftTextView = (TextView) v.findViewById(R.id.childItemTextViewLeft);
            TextView righTextView = (TextView) v.findViewById(R.id.childItemTextViewRight);
            TextView memoTextView = (TextView) v.findViewById(R.id.childItemMemo);

            TextView dateTextView = (TextView) v.findViewById(R.id.dateTextView);

            Credit credit = (Credit) getItem(position);

            // The price is shown without a sign. Only type 0 (green) and type 1 (red) get a
            // colour; other types keep the layout's default.
            righTextView.setText(String.valueOf(credit.price));
            if (credit.type == 0) {
                righTextView.setTextColor(getResources().getColor(R.color.green));
            } else if (credit.type == 1) {
                righTextView.setTextColor(getResources().getColor(R.color.red));
            }
            // Goods and memo are set only when non-empty; otherwise the views keep what the layout
            // gives them.
            if (!TextUtils.isEmpty(credit.goods)) {
                leftTextView.setText(credit.goods);
            }
            if (!TextUtils.isEmpty(credit.memo)) {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(credit.memo);
            }
            dateTextView.setVisibility(View.VISIBLE);
            dateTextView.setText(credit.date);

            return v;
        }

    }

}
