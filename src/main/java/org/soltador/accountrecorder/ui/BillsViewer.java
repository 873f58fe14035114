/*
 * Shows the Credit records whose timestamps fall in a range passed by the starting Intent.
 * onCreate runs one raw query for that range and hands the cursor to an inner CursorAdapter. The
 * adapter turns each row into a Credit and fills a row view with its label, signed amount, memo
 * and date. The cursor stays open while the list shows it and is closed in onDestroy through the
 * list's adapter.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;

public class BillsViewer extends BaseActivity  {
    ListView mListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bills_viewer_layout);
        setTitle("账目查看");
        mListView = (ListView)findViewById(R.id.list);
        DB db = DB.getInstance(this);
        SQLiteDatabase sqLiteDatabase = db.getSqLiteDatabase();
        Intent intent = getIntent();
        // Both bounds default to 0 when the extra is missing, and with both at 0 the range is
        // empty and the list shows no rows.
        long start = intent.getLongExtra("start",0);
        long end = intent.getLongExtra("end",0);
        // The range is half-open: a row at exactly start is included and one at exactly end is
        // not, so back-to-back ranges never share a row.
        String sql = "select * from Credit where credit_timestamp >= %d and credit_timestamp < %d";
        Cursor cursor = sqLiteDatabase.rawQuery(String.format(sql, start, end), null);
        BillsListAdapter adapter = new BillsListAdapter(this, cursor, true);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mListView != null) {
            CursorAdapter adapter = ((CursorAdapter)mListView.getAdapter());
            if(adapter != null) {
                adapter.getCursor().close();
            }
        }
    }

    class BillsListAdapter extends CursorAdapter{

        public BillsListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return getLayoutInflater().inflate(R.layout.child_item_layout, null);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            DB db = DB.getInstance(context);
            Credit credit;
            try {
                // The current cursor row is mapped onto a new Credit; if that throws, the trace is
                // printed and the view is returned without being filled.
                credit = (Credit) Credit.createFromCursor(cursor, Credit.class);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            ImageView image = (ImageView)v.findViewById(R.id.image);
            if(image != null){
                // A null result from findViewById is tolerated; when found, the image is hidden
                // but keeps its space in the row.
                image.setVisibility(View.INVISIBLE);
            }
            ImageView childItemImage = (ImageView)v.findViewById(R.id.childItemImage);
            TextView leftTextView = (TextView) v.findViewById(R.id.childItemTextViewLeft);
            TextView righTextView = (TextView)v.findViewById(R.id.childItemTextViewRight);

            TextView memoTextView = (TextView) v.findViewById(R.id.childItemMemo);
            // An empty or null memo removes the memo line with GONE; the VISIBLE branch matters
            // because a recycled view may arrive with it hidden.
            if(TextUtils.isEmpty(credit.memo)) {
                memoTextView.setVisibility(View.GONE);
            } else {
               memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(credit.memo);
            }

            // types 0 and 3 are shown as incoming amounts, all others as outgoing
            if(credit.type != 0 && credit.type != 3) {
                // Among outgoing rows only type 2 shows childItemImage, and every other type hides
                // it.
                if(credit.type == 2){
                    childItemImage.setVisibility(View.VISIBLE);
                } else {
                    childItemImage.setVisibility(View.INVISIBLE);
                }
                // Outgoing rows prefer the goods name and fall back to the category when goods is
                // empty.
                if(TextUtils.isEmpty(credit.goods)) {
                    leftTextView.setText(credit.category);
                } else {
                    leftTextView.setText(credit.goods);
                }
                righTextView.setTextColor(getResources().getColor(R.color.red));
                // Outgoing amounts get a minus sign and red text; incoming ones below get a plus
                // sign, green text and the category as label.
                righTextView.setText("-" + String.valueOf(credit.price));
            } else {
                childItemImage.setVisibility(View.INVISIBLE);
                leftTextView.setText(credit.category);
                righTextView.setTextColor(getResources().getColor(R.color.green));
                righTextView.setText("+" + String.valueOf(credit.price));
            }
            TextView dateTextView = (TextView)v.findViewById(R.id.dateTextView);
            dateTextView.setVisibility(View.VISIBLE);
            dateTextView.setText(credit.date);

            // The bound Credit is kept as the view's tag so code holding the row view can read the
            // record back.
            v.setTag(credit);
        }
    }
}
