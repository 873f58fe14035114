/*
 * Lists borrow and lend records and opens a separate screen to add new ones. Records are loaded
 * into mBorrowReturnItems, which the inner BaseAdapter reads by position. onResume reloads that
 * list and notifies the adapter, so records added on the add screen appear once the user comes
 * back. Each row shows a type label from the borrow_return string array, the contact, the price
 * and a return date.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.provider.DB;

public class BorrowReturnActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Labels for the two record types; getView uses index 0 for type 3 and index 1 for type 4.
     */
    String[] mBorrowReturnTypes;
    ArrayList<BorrowReturn> mBorrowReturnItems;
    BorrowReturnAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.borrow_return);
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText("借入借出");
        mBorrowReturnTypes = getResources().getStringArray(R.array.borrow_return);
        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        DB db = DB.getInstance(this);
        // onResume runs after onCreate, so on first launch the records are queried here and again
        // there.
        mBorrowReturnItems = db.query(BorrowReturn.class);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        mAdapter = new BorrowReturnAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DB db = DB.getInstance(this);
        mBorrowReturnItems.clear();
        // The field is replaced by a fresh query result; the adapter still sees it because
        // getCount and getView read the field on every call.
        mBorrowReturnItems = db.query(BorrowReturn.class);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnAdd:
                // The add screen is started without waiting for a result; onResume picks up
                // whatever it saved.
                Intent intent = new Intent(this, AddBorrowReturnActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

    }

    class BorrowReturnAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mBorrowReturnItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mBorrowReturnItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Both branches bind the same fields; the only difference is that a new row view is
            // inflated when no recycled view is passed in.
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.borrow_return_item, null);
                TextView typeTextView = (TextView)view.findViewById(R.id.typeTextView);
                TextView contactTextView = (TextView)view.findViewById(R.id.contactTextView);
                TextView priceTextView = (TextView)view.findViewById(R.id.priceTextView);
                TextView returnTextView = (TextView)view.findViewById(R.id.returnDateTextView);
                BorrowReturn borrowReturn = mBorrowReturnItems.get(position);
                // Types other than 3 and 4 leave the type label untouched, so a recycled view
                // keeps the label it showed before.
                if(borrowReturn.type == 3) {
                    typeTextView.setText(mBorrowReturnTypes[0]);
                } else if(borrowReturn.type == 4) {
                    typeTextView.setText(mBorrowReturnTypes[1]);
                }
                // A wakeuptime of 0 hides the return date with INVISIBLE, which keeps its space;
                // the date text is still set below.
                if(borrowReturn.wakeuptime == 0){
                    returnTextView.setVisibility(View.INVISIBLE);
                } else {
                    returnTextView.setVisibility(View.VISIBLE);
                }
                contactTextView.setText(borrowReturn.contact);
                priceTextView.setText(String.valueOf(borrowReturn.price));
                Date returnDate = new Date(borrowReturn.return_date);
                // return_date is read as milliseconds in the device's default time zone; getYear
                // counts from 1900 and getMonth from 0, hence the offsets. Parts are not
                // zero-padded, so the third month's seventh day ends in "-3-7".
                returnTextView.setText(String.format("%s-%s-%s", returnDate.getYear() + 1900, returnDate.getMonth() + 1, returnDate.getDate()));
            } else {
                TextView typeTextView = (TextView)view.findViewById(R.id.typeTextView);
                TextView contactTextView = (TextView)view.findViewById(R.id.contactTextView);
                TextView priceTextView = (TextView)view.findViewById(R.id.priceTextView);
                TextView returnTextView = (TextView)view.findViewById(R.id.returnDateTextView);
                BorrowReturn borrowReturn = mBorrowReturnItems.get(position);
                if(borrowReturn.type == 3) {
                    typeTextView.setText(mBorrowReturnTypes[0]);
                } else if(borrowReturn.type == 4) {
                    typeTextView.setText(mBorrowReturnTypes[1]);
                }

                if(borrowReturn.wakeuptime == 0){
                    returnTextView.setVisibility(View.INVISIBLE);
                } else {
                    returnTextView.setVisibility(View.VISIBLE);
                }
                contactTextView.setText(borrowReturn.contact);
                priceTextView.setText(String.valueOf(borrowReturn.price));
                Date returnDate = new Date(borrowReturn.return_date);
                returnTextView.setText(String.format("%s-%s-%s", returnDate.getYear() + 1900, returnDate.getMonth() + 1, returnDate.getDate()));
            }
            return view;
        }
    }
}
