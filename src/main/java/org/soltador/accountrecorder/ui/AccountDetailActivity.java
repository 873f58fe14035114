/*
 * Shows one account's header (name, number, icon, totals) above an expandable list of its bills
 * grouped into month entries, and offers a menu to edit, delete or add a spend. The header is
 * first filled from intent extras and then refreshed from the database in onResume. onResume also
 * rebuilds mDateList and mCreditHashMap and hands them to a new adapter. Tapping a bill opens
 * BillsDetailActivity with the group and child positions. The positions come back in the result
 * and are used to replace that bill in mCreditHashMap with a fresh copy from the database.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;

public class AccountDetailActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener{

    int mAccountId;
    String mName;
    int mType;
    double mMax;
    String mNumber;
    String mMemo;
    int mIconPos;

    MyExpandableListAdapter mAdapter;
    ExpandableListView mListView;

    /**
     * Month groups in display order; each group is the key into mCreditHashMap for its list of
     * bills.
     */
    ArrayList<MyExpandableListAdapter.Entry> mDateList = new ArrayList<MyExpandableListAdapter.Entry>();
    HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>>();

    /**
     * Bank logos indexed by an account's icon value, with 17 entries (0 to 16). A value of -1
     * means no logo was chosen. AccountListActivity's adapter also reads this array.
     */
    public  static int[] mIconMap = {
            R.drawable.bk_icbc_l,R.drawable.bk_ccb_l,R.drawable.bk_boc_l,
            R.drawable.bk_abc_l,R.drawable.bk_bcm_l,R.drawable.bk_cmb_l,
            R.drawable.bk_cmbc_l,R.drawable.bk_spdb_l,R.drawable.bk_gdb_l,
            R.drawable.bk_hxb_l, R.drawable.bk_sdb_l,R.drawable.bk_cib_l,
            R.drawable.bk_ceb_l,R.drawable.bk_citic_l,R.drawable.bk_pab_l,
            R.drawable.bk_psbc_l,R.drawable.bk_rcc_l};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_detail_layout);

        setTitle("账户详情");

        // Every int extra defaults to -1 when missing, so a missing type falls through to the
        // default icon below.
        mAccountId = getIntent().getIntExtra("id", -1);
        mType = getIntent().getIntExtra("type", -1);
        mName = getIntent().getStringExtra("name");
        mMemo = getIntent().getStringExtra("memo");
        mNumber = getIntent().getStringExtra("number");
        mMax = getIntent().getDoubleExtra("max",0.0);
        mIconPos = getIntent().getIntExtra("icon", -1);

        TextView textViewName = (TextView)findViewById(R.id.textViewName);
        TextView textViewNumber = (TextView)findViewById(R.id.textViewNumber);
        TextView textViewMax = (TextView)findViewById(R.id.textViewMax);
        textViewName.setText(mName);
        textViewNumber.setText(mNumber);

        Intent intent = getIntent();
        double income = intent.getDoubleExtra("income", 0.0);
        double spend = intent.getDoubleExtra("spend", 0.0);

        // Example: max 500.0, income 20.0 and spend 5.0 give "总金额：500.0 收入:20.0 支出:5.0".
        textViewMax.setText(String.valueOf("总金额："+mMax)+" 收入:"+income+" 支出:"+spend);
        if(TextUtils.isEmpty(mNumber)) {
            textViewNumber.setVisibility(View.GONE);
        }
        // When no logo applies, the picture comes from mType: 0 cash, 1 card, 2 visa, 3 virtual
        // card, 4 traffic card, and anything else, including -1, the yuan icon.
        ImageView icon = (ImageView)findViewById(R.id.icon);
        //如果图标有设置,并且为银行卡或信用卡
        if(mIconPos != -1 && (mType == 1 || mType == 2) ){
            icon.setImageResource(mIconMap[mIconPos]);
        }else{
        switch (mType) {
            case 0:
                icon.setImageResource(R.drawable.cash);
                break;
            case 1:
                icon.setImageResource(R.drawable.card);
                break;
            case 2:
                icon.setImageResource(R.drawable.visa);
                break;
            case 3:
                icon.setImageResource(R.drawable.virtual_card);
                break;
            case 4:
                icon.setImageResource(R.drawable.traffic_card);
                break;
            default:
                icon.setImageResource(R.drawable.currency_blue_yuan);
                break;
        }
        }
        ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both collections are cleared first, because onResume runs every time the screen returns
        // and would otherwise append duplicate months.
        mDateList.clear();
        mCreditHashMap.clear();
        DB db = DB.getInstance(this);
        ArrayList<MyExpandableListAdapter.Entry> entries = Utility.buildMonthEntrys(this,
                mAccountId);
        int size = entries.size();
        // Copies the entries in reverse of the order Utility.buildMonthEntrys returns them.
        for(int i = size-1; i >= 0; i--) {
            mDateList.add(entries.get(i));
        }
        if(mDateList.size() == 0) {
            TextView textViewNoBills = (TextView) findViewById(R.id.textViewNoBills);
            textViewNoBills.setVisibility(View.VISIBLE);
        }else{
            TextView textViewNoBills = (TextView) findViewById(R.id.textViewNoBills);
            textViewNoBills.setVisibility(View.GONE);
        }

        // The same list and map objects are handed to the adapter, so onChildClick and
        // onActivityResult see exactly what the adapter shows.
        mAdapter = new MyExpandableListAdapter(this, mDateList,mCreditHashMap);
        mAdapter.setType(2);
        mAdapter.setAccountId(mAccountId);

        mListView = (ExpandableListView)findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(this);


        // Re-reads the account so that edits made in AddAccountActivity appear on return. If the
        // query returns null, the values from the intent stay on screen.
        Account account = (Account)db.query(Account.class, mAccountId);
        if(account != null) {
            mMax = account.max;
            TextView textViewName = (TextView)findViewById(R.id.textViewName);
            TextView textViewNumber = (TextView)findViewById(R.id.textViewNumber);
            textViewName.setText(account.name);
            textViewNumber.setText(account.number);
            textViewNumber.setVisibility(View.VISIBLE);
            TextView textViewMax = (TextView)findViewById(R.id.textViewMax);
            // Income and spend still come from the extras passed by the caller; they are not
            // recomputed here after bills change.
            Intent intent = getIntent();
            double income = intent.getDoubleExtra("income", 0.0);
            double spend = intent.getDoubleExtra("spend", 0.0);

            textViewMax.setText(String.valueOf("总金额："+mMax)+" 收入:"+income+" 支出:"+spend);
            // mType is not refreshed, so the logo rule still uses the type the screen was opened
            // with.
            mIconPos = account.icon;
            //如果图标有设置,并且为银行卡或信用卡
            if(mIconPos != -1 && (mType == 1 || mType == 2) ){
                ImageView icon = (ImageView)findViewById(R.id.icon);
                icon.setImageResource(mIconMap[mIconPos]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.btnMore:
                onShowMenu();
                break;
        }
    }

    /**
     * Account 1 and the account stored as "defaultAccount" in the "setting" preferences (1 when
     * unset) cannot be deleted. Example: with defaultAccount 3, opening account 3 shows the toast
     * instead of the dialog.
     */
    private void onDelete(){
        SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
        long defalutAccount = settings.getInt("defaultAccount", 1);
        if(mAccountId != 1 && defalutAccount != mAccountId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否删除此账户！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DB db = DB.getInstance(AccountDetailActivity.this);
                    // finish() closes this screen because the account it shows no longer exists.
                    db.delete(Account.class, mAccountId);
                    finish();
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else{
            Toast.makeText(this, "默认账户不能删除", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the account only to pass its id. Request code 0 is not handled in onActivityResult;
     * edits appear because onResume re-reads the account when this screen returns.
     */
    private void onMoidify() {
        DB db = DB.getInstance(this);
        Account account = (Account)db.query(Account.class, mAccountId);
        Intent intent = new Intent(this, AddAccountActivity.class);
        intent.putExtra("id", account._id);
        intent.putExtra("isModify", true);
        startActivityForResult(intent, 0);
    }

    private void onShowMenu(){
        ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
        PopupMenu popupMenu = new PopupMenu(this, R.menu.menu_account_edit);
        // Account 1 never gets a delete entry. The default-account rule is enforced later, in
        // onDelete.
        if(mAccountId == 1) {
            popupMenu.removeItem(R.id.menuDelete);
        }

        popupMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.menuDelete:
                        onDelete();
                        break;
                    case R.id.menuModify:
                        onMoidify();
                        break;
                    case R.id.menuAddSpend:
                        // Type 1 tells AddSpendCreditActivity to record a spend against this
                        // account.
                        Intent intent = new Intent(AccountDetailActivity.this, AddSpendCreditActivity.class);
                        intent.putExtra("account", mAccountId);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                        break;
                }
                // Returns false after every item, including ones handled above.
                return false;
            }
        });
        popupMenu.show(btnMore, 0, 0);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Passes the bill's fields along with its list positions. BillsDetailActivity returns the
        // positions so the changed row can be found again. The account id goes under the "ac_type"
        // key.
        Intent intent = new Intent(this, BillsDetailActivity.class);

        MyExpandableListAdapter.Entry entry = mDateList.get(groupPosition);
        // Positions map straight into the lists built in onResume: groupPosition selects the month
        // entry, and childPosition selects the bill within it.
        Credit credit = mCreditHashMap.get(entry).get(childPosition);

        intent.putExtra("id", credit._id);
        intent.putExtra("type", credit.type);

        intent.putExtra("price", credit.price);
        intent.putExtra("goods", credit.goods);
        intent.putExtra("category", credit.category);
        intent.putExtra("date", credit.date);
        intent.putExtra("addres", credit.address);
        intent.putExtra("memo", credit.memo);

        intent.putExtra("groupPosition", groupPosition);
        intent.putExtra("childPosition", childPosition);
        intent.putExtra("ac_type", mAccountId);
        startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the result carries a bill id other than -1. Android delivers this
        // callback before onResume, so the returned positions are looked up in the lists the user
        // tapped, before onResume clears and rebuilds them.
        if(requestCode == BillsDetailActivity.SHOW_DATA) {
            if(data != null) {
                int id = data.getIntExtra("id", -1);
                if(id != -1) {
                    int groupPosition = data.getIntExtra("groupPosition", -1);
                    int childPosition = data.getIntExtra("childPosition", -1);

                    MyExpandableListAdapter.Entry entry = mDateList.get(groupPosition);

                    DB db = DB.getInstance(this);
                    Credit credit = (Credit)db.query(Credit.class, id);

                    // A bill the database no longer returns is left as it was in the list.
                    if(credit != null) {
                        mCreditHashMap.get(entry).set(childPosition, credit);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
