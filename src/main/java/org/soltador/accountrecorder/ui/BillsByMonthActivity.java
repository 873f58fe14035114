/*
 * Shows bills as an expandable list with one group per period, newest first, and offers per-group
 * actions from a popup menu. loadData builds the group list on a worker thread through init, then
 * on the main looper (via mHandler) binds mEntryKey and mCreditHashMap to the adapter. mEntryKey
 * holds the groups in display order and mCreditHashMap caches each group's credits. Both are
 * shared with the adapter and are changed in place by deletes, add results, detail results and the
 * data fix. A group's more button sets mGroupPos, which the popup menu's actions then read to
 * choose their group.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.LauchHelper;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.statistics.GoodsCategoryStatistisActivity;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.utils.ExportUtil;
import org.soltador.utils.Feedback;

public class BillsByMonthActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Created on the first completed load only; later reloads hand the new lists to the same
     * adapter through setData.
     */
    MyExpandableListAdapter mAdapter;
    ExpandableListView mListView;
    /**
     * Request code for the add-spend and add-income screens; onActivityResult uses it to tell
     * those results apart from BillsDetailActivity.SHOW_DATA.
     */
    int CODE_ADD_FROM_LSIT = 10;
    /**
     * Groups in the order shown (newest first, as built by init); the list index equals the group
     * position used by the list view and by mGroupPos.
     */
    ArrayList<MyExpandableListAdapter.Entry> mEntryKey = new ArrayList<MyExpandableListAdapter.Entry>();
    /**
     * Credits per group, keyed by the same Entry objects as mEntryKey; a group may have no value,
     * which the delete action handles by reading the database.
     */
    HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>>();

    PopupMenu mPopupMenu;

    /**
     * Index into mEntryKey of the group whose more button was pressed last; -1 until a button is
     * pressed.
     */
    int mGroupPos = -1;
    /**
     * Set to true in onResume and to false in onPause and onDestroy.
     */
    boolean mIsActived = false;

    /**
     * Handles every popup item for the group at mGroupPos; only the delete branch returns true, so
     * it alone skips the feedback report at the end.
     */
    MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // No group has been chosen yet, so there is no entry to act on.
            if (mGroupPos == -1) return false;
            // Both add screens get the group's key as "date" and a "type" extra (1 for spend, 0
            // for income); their result clears the credit cache in onActivityResult.
            if (item.getItemId() == R.id.menuAddSpend) {
                Intent intent = new Intent(BillsByMonthActivity.this, AddSpendCreditActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("date", mEntryKey.get(mGroupPos).key);
                startActivityForResult(intent, CODE_ADD_FROM_LSIT);
            } else if (item.getItemId() == R.id.menuAddIncome) {
                Intent intent = new Intent(BillsByMonthActivity.this, AddIncomeCreditActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("date", mEntryKey.get(mGroupPos).key);
                startActivityForResult(intent, CODE_ADD_FROM_LSIT);
            } else if (item.getItemId() == R.id.menuDelete) {
                final String dispay = mEntryKey.get(mGroupPos).display;
                AlertDialog.Builder builder = new AlertDialog.Builder(BillsByMonthActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("是否删除" + dispay + "的记录？");
                // On confirmation the group's credits are deleted row by row from the database,
                // then the group leaves both the cache and the list.
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        MyExpandableListAdapter.Entry entry = mEntryKey.get(mGroupPos);
                        ArrayList<Credit> creditArrayList = mCreditHashMap.get(entry);
                        // A group whose credits were never loaded has no map value; they are loaded
                        // from the database so that its rows are removed too.
                        if (creditArrayList == null) {
                            creditArrayList = DB.getInstance(BillsByMonthActivity.this).getCreditsByTimeStamp(entry.minTimeStamp, entry.maxTimeStamp);
                        }
                        if (creditArrayList != null) {
                            DB db = DB.getInstance(BillsByMonthActivity.this);
                            for (Credit c : creditArrayList) {
                                db.removeCredit(c._id);
                            }
                        }

                        // The Entry is read before the list removal because the map lookup needs
                        // it; removing by index after that shifts the later groups up by one.
                        mCreditHashMap.remove(entry);
                        mEntryKey.remove(mGroupPos);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            } else if (item.getItemId() == R.id.menuIncomeGraphic || item.getItemId() == R.id.menuSpendGraphic) {
                // Takes 0 for the income chart and 1 for the spend chart; it stays -1 only if
                // neither id matched, which this branch rules out.
                int incomeOrSpend = -1; // 0收入
                if (item.getItemId() == R.id.menuIncomeGraphic) {
                    incomeOrSpend = 0;
                } else if (item.getItemId() == R.id.menuSpendGraphic) {
                    incomeOrSpend = 1;
                }
                Intent intent = new Intent(BillsByMonthActivity.this, GoodsCategoryStatistisActivity.class);
                MyExpandableListAdapter.Entry entry = mEntryKey.get(mGroupPos);
                // A type 0 group has a key made of year and month joined by "-", so splitting it
                // gives two integers for the statistics screen.
                if (entry.type == 0) {
                    String[] groups = entry.key.split("-");
                    int year = Integer.parseInt(groups[0]);
                    int month = Integer.parseInt(groups[1]);
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    intent.putExtra("type", 0);
                    intent.putExtra("incomeOrSpend", incomeOrSpend);
                    startActivity(intent);
                } else if (entry.type == 1) {
                    intent.putExtra("title", entry.display);
                    intent.putExtra("min", entry.minTimeStamp);
                    intent.putExtra("max", entry.maxTimeStamp);
                    intent.putExtra("type", 0);
                    intent.putExtra("incomeOrSpend", incomeOrSpend);
                    startActivity(intent);
                }
            } else if (item.getItemId() == R.id.menuExportCSV) {
                DB.getInstance(BillsByMonthActivity.this);
                // Exports go to a fixed folder on external storage; mkdirs creates any missing
                // parent folders.
                File outDir = new File("/sdcard/AccountRecorder/exports");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                MyExpandableListAdapter.Entry entry = mEntryKey.get(mGroupPos);
                // The credits come from the in-memory cache, so the export holds whatever this
                // group has loaded into mCreditHashMap.
                ArrayList<Credit> credits = mCreditHashMap.get(entry);

                // Stays "?" when the package lookup fails; otherwise it becomes "v" followed by
                // the versionName.
                String version = "?";
                PackageManager pm = getPackageManager();
                try {
                    PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
                    version = "v" + pinfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The file is named after the group's display text, so exporting the same group
                // again writes to the same path.
                String filePath = outDir.getAbsolutePath() + "/我的账本-" + entry.display + ".csv";
                boolean res = ExportUtil.exportCSV(BillsByMonthActivity.this, version, entry.display, credits, filePath);
                // The toast with the path is shown only when exportCSV reports success; a failure
                // shows nothing.
                if (res) {
                    Toast.makeText(BillsByMonthActivity.this, "文件己导出到" + filePath, Toast.LENGTH_LONG).show();
                }

            } else if (item.getItemId() == R.id.menuExportHTML) {
                DB.getInstance(BillsByMonthActivity.this);
                File outDir = new File("/sdcard/AccountRecorder/exports");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                MyExpandableListAdapter.Entry entry = mEntryKey.get(mGroupPos);
                ArrayList<Credit> credits = mCreditHashMap.get(entry);
                String filePath = outDir.getAbsolutePath() + "/我的账本-" + entry.display + ".html";
                // Same folder and naming as the CSV export, but the result is not checked and no
                // toast is shown.
                ExportUtil.exportHtml(BillsByMonthActivity.this, credits, filePath);
            }
            // Reports the tapped item's title for every branch that gets here, including the case
            // where no branch matched.
            Feedback.feedbackOnMenuClick(BillsByMonthActivity.this, "月份清单——" + item.getTitle());
            return false;
        }
    };

    MyExpandableListAdapter.OnListMoreClickListener mListMoreClickListener = new MyExpandableListAdapter.OnListMoreClickListener() {
        @Override
        public void onClick(View view, int group) {
            // Recorded before the menu is shown so that the item handler knows which group it
            // applies to.
            mGroupPos = group;
            // The popup is created once and reused for every group; only mGroupPos changes between
            // shows.
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(BillsByMonthActivity.this, R.menu.more_bills_actions);
                mPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
            }
            // Offsets the popup by the button width minus the popup width, so their right edges
            // line up.
            int x = view.getWidth() - mPopupMenu.getWidth();
            mPopupMenu.show(view, x, 0);
        }
    };

    /**
     * The "no bills" text is visible only when there are no groups.
     */
    private void showNoBillsHint() {
        if (mEntryKey.size() > 0) {
            findViewById(R.id.textViewNoBills).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textViewNoBills).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billsbymonth);

        setTitle("账目清单");
        mListView = findViewById(R.id.billsListView);

        // The loading view stays up until the posted task in loadData hides it.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewNoBills).setVisibility(View.GONE);

        Button btnFixData = (Button) findViewById(R.id.fixData);
        btnFixData.setOnClickListener(this);

        loadData();
    }

    /**
     * Can run again after the data fix; each run replaces mEntryKey in init and then rebinds the
     * adapter.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; it only builds the group list and does not touch
                // views.
                init();

                // View and adapter work is posted to mHandler because it must run on the main
                // thread.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        if (mAdapter == null) {
                            mAdapter = new MyExpandableListAdapter(BillsByMonthActivity.this, mEntryKey, mCreditHashMap);
                            mAdapter.setType(1);
                        } else {
                            // init assigned a new list to mEntryKey, so the existing adapter must
                            // be given the new reference.
                            mAdapter.setData(mEntryKey, mCreditHashMap);
                        }
                        showNoBillsHint();
                        mAdapter.setOnListMoreOnClickListener(mListMoreClickListener);
                        mListView = findViewById(R.id.billsListView);
                        mListView.setAdapter(mAdapter);
                        mListView.setOnChildClickListener(BillsByMonthActivity.this);
                        mListView.setOnItemLongClickListener(BillsByMonthActivity.this);
                        mListView.setGroupIndicator(getResources().getDrawable(R.drawable.expand_list_group_indicator));
                    }
                };
                // Posting to mHandler runs the task on the main looper after init has finished on
                // this thread.
                mHandler.post(task);

            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActived = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActived = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsActived = false;
    }

    void init() {
        DB.getInstance(BillsByMonthActivity.this);

        // buildMonthEntrys returns the groups oldest first; the loop below copies them in reverse
        // order.
        ArrayList<MyExpandableListAdapter.Entry> initEntryKey = Utility.buildMonthEntrys(this, -1);
        mEntryKey = new ArrayList<MyExpandableListAdapter.Entry>();
        // newest month first
        for (int i = initEntryKey.size() - 1; i >= 0; i--) {
            mEntryKey.add(initEntryKey.get(i));
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen returns the id, group and child positions that onChildClick put in its
        // intent.
        if (requestCode == BillsDetailActivity.SHOW_DATA) {
            if (data != null) {
                int id = data.getIntExtra("id", -1);
                // An id of -1 means the result carries no record, so the list is left as it is.
                if (id != -1) {
                    int groupPosition = data.getIntExtra("groupPosition", -1);
                    int childPosition = data.getIntExtra("childPosition", -1);

                    // The group position is bounds-checked against mEntryKey; the child position
                    // is used as it comes.
                    if (groupPosition >= 0 && groupPosition < mEntryKey.size()) {
                        MyExpandableListAdapter.Entry entry = mEntryKey.get(groupPosition);

                        DB db = DB.getInstance(this);
                        // Re-read the edited record by id and replace it in place; if the record
                        // is no longer found (deleted), its row is removed.
                        Credit credit = (Credit) db.query(Credit.class, id);
                        if (credit != null) {
                            mCreditHashMap.get(entry).set(childPosition, credit);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mCreditHashMap.get(entry).remove(childPosition);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (requestCode == CODE_ADD_FROM_LSIT) {
            // After an add, every group's cached credits are dropped rather than finding the one
            // group the new record belongs to.
            mCreditHashMap.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The record's fields go to the detail screen along with its group and child positions, so
        // that the result can replace or remove exactly this row.
        Intent intent = new Intent(BillsByMonthActivity.this, BillsDetailActivity.class);
        MyExpandableListAdapter.Entry entry = mEntryKey.get(groupPosition);
        Credit credit = mCreditHashMap.get(entry).get(childPosition);
        intent.putExtra("id", credit._id);
        intent.putExtra("ac_type", credit.ac_type);
        intent.putExtra("type", credit.type);
        intent.putExtra("price", credit.price);
        intent.putExtra("goods", credit.goods);
        intent.putExtra("category", credit.category);
        intent.putExtra("date", credit.date);
        intent.putExtra("addres", credit.address);
        intent.putExtra("memo", credit.memo);
        intent.putExtra("groupPosition", groupPosition);
        intent.putExtra("childPosition", childPosition);
        startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);
        return false;
    }

    /**
     * Bound to the main looper and used only through post; no messages are sent to it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long clicks unconsumed, so the list's default handling still
        // runs.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fixData:
                // Starts the data fix; its finish callback reloads the whole list whether or not
                // the fix succeeded.
                LauchHelper lh = new LauchHelper(this);
                lh.startFixData(new LauchHelper.IOnFixLisenter() {
                    @Override
                    public void onFixFinish(boolean success) {
                        // Called on the fix thread: both caches are emptied on the UI thread before
                        // reloading so that no entries from before the fix remain.
                        mHandler.post(new Runnable() { public void run() {
                        mEntryKey.clear();
                        mCreditHashMap.clear();
                        Log.d("BillsByMonthActivity", "refresh listview");
                        loadData();
                        }});
                    }
                });
                break;
        }
    }
}
