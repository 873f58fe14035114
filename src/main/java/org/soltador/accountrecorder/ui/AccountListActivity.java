/*
 * Lists every account ordered by frequency, shows each one's balance, and opens
 * AccountDetailActivity for a tapped row. onResume runs a fresh query each time and binds it to a
 * new AccountListAdapter; changeCursor(null) is called on the previous adapter, here and in
 * onDestroy. On a tap, income and spend are computed once and passed as extras, because the detail
 * screen does not recompute them. The adapter's select mode, which hides amounts and extra images,
 * lets other screens reuse it as a picker.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.provider.DB;

public class AccountListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    AccountListAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_list_layout);

        setTitle("账户列表");

        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DB db = DB.getInstance(this);
        // Selects all columns of the table named after the Account class, most frequently used
        // first.
        Cursor c = db.query(Account.class.getSimpleName(), null, null, null, null, null, "frequency desc");
        // CursorAdapter.changeCursor(null) closes the old cursor, so every query opened here is
        // released before it is replaced.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        mAdapter = new AccountListAdapter(this, c, true, R.layout.account_list_item);
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnAdd:
                Intent intent = new Intent(this, AddAccountActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Account account = mAdapter.getItem(position);
            Intent intent = new Intent(this, AccountDetailActivity.class);
            intent.putExtra("id", account._id);
            intent.putExtra("name", account.name);
            intent.putExtra("type", account.type);
            intent.putExtra("max", account.max);
            intent.putExtra("number", account.number);
            intent.putExtra("memo", account.memo);
            intent.putExtra("icon", account.icon);

            DB db = DB.getInstance(this);
            // Type 0 totals income and type 1 totals spend, the same codes bindView uses.
            double income = db.getAccountTotalPrice(account._id, 0);
            double spend = db.getAccountTotalPrice(account._id, 1);
            intent.putExtra("income", income);
            intent.putExtra("spend", spend);

            startActivity(intent);
    }

    /**
     * Binds account rows from a cursor. Every row reads its columns by name, so the cursor must
     * contain _id, name, icon, number, type, max and memo.
     */
    public static class AccountListAdapter extends CursorAdapter {

        Context mContext;
        int mItemLayout;
        /**
         * When true, the row shows only icon and name: the number, amount and side image are
         * hidden and no totals are queried.
         */
        boolean mIsSelect = false;

        public AccountListAdapter(Context context, Cursor c, boolean autoRequery, int layout) {
            super(context, c, autoRequery);
            mContext = context;
            mItemLayout = layout;
        }

        public void setIsSelect(boolean v) {
            mIsSelect = v;
        }


        /**
         * Builds a new Account from the cursor row each call instead of returning the raw cursor.
         * The cursor's position moves, which is harmless because the adapter repositions it before
         * each bind.
         */
        @Override
        public Account getItem(int position) {
            Account account = new Account();
            Cursor c = getCursor();
            c.moveToPosition(position);
            account._id = c.getInt(c.getColumnIndex("_id"));
            account.name = c.getString(c.getColumnIndex("name"));
            account.icon = c.getInt(c.getColumnIndex("icon"));
            account.number = c.getString(c.getColumnIndex("number"));
            account.type = c.getInt(c.getColumnIndex("type"));
            account.max = c.getDouble(c.getColumnIndex("max"));
            account.memo = c.getString(c.getColumnIndex("memo"));
            return account;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            ImageView image = (ImageView)view.findViewById(R.id.icon);

            int icon = cursor.getInt(cursor.getColumnIndex("icon"));
            // Unlike the detail screen, any icon value other than -1 selects a logo here, whatever
            // the account type.
            if(icon != -1) {
                image.setImageResource(AccountDetailActivity.mIconMap[icon]);
            }else {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                switch (type) {
                    case 0:
                        image.setImageResource(R.drawable.cash);
                        break;
                    case 1:
                        image.setImageResource(R.drawable.card);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.visa);
                        break;
                    case 3:
                        image.setImageResource(R.drawable.virtual_card);
                        break;
                    case 4:
                        image.setImageResource(R.drawable.traffic_card);
                        break;
                    default:
                        image.setImageResource(R.drawable.currency_blue_yuan);
                        break;
                }
            }

            TextView textView = (TextView)view.findViewById(R.id.name);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            textView.setText(name);

            TextView number = (TextView)view.findViewById(R.id.cardNumber);
            String cardNumber = cursor.getString(cursor.getColumnIndex("number"));
            // In select mode the number is always hidden, whether or not it is empty.
            if(mIsSelect) {
                number.setVisibility(View.GONE);
            }else {
                if (TextUtils.isEmpty(cardNumber)) {
                    number.setVisibility(View.GONE);
                } else {
                    // recycled item views may have been hidden before
                    number.setVisibility(View.VISIBLE);
                    number.setText(cardNumber);
                }
            }

            TextView max = (TextView)view.findViewById(R.id.max);
            if(!mIsSelect) {
                String maxString = String.valueOf(cursor.getDouble(cursor.getColumnIndex("max")));
                max.setText(maxString);
            }else{
                max.setVisibility(View.GONE);
            }

            // Two totals are queried per bound row. The balance is income - spend + max, for
            // example 50 - 30 + 100 = 120.00, and it overwrites the raw max text set just above.
            if(!mIsSelect) {
                DB db = DB.getInstance(mContext);
                double income = db.getAccountTotalPrice(id, 0);
                double spend  = db.getAccountTotalPrice(id, 1);

                TextView textViewIncome = (TextView)view.findViewById(R.id.income);
                textViewIncome.setText(String.format("+%.2f", income));
                TextView textViewSpend = (TextView)view.findViewById(R.id.spend);
                textViewSpend.setText(String.format("-%.2f", spend));

                double m = cursor.getDouble(cursor.getColumnIndex("max"));
                double total = income - spend + m;
                max.setText(String.format("%.2f", total));
            }

            // Shown or hidden on every bind, because item views are recycled between modes and
            // rows.
            ImageView imageView = (ImageView)view.findViewById(R.id.image);
            if(!mIsSelect) {
                imageView.setVisibility(View.VISIBLE);
            }else{
                imageView.setVisibility(View.GONE);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the item layout's root layout parameters are not
            // applied.
            return inflater.inflate(mItemLayout, null);
        }
    }
}
