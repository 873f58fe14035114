/*
 * Lists recently used goods from the database and returns the tapped one to the caller as result
 * code 2, with its category and name. GoodsAdapter reads mGoodsList directly, and that list is
 * loaded once in onCreate. When the list is empty, a hint text is shown instead.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.provider.DB;

public class RecentGoodsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    ListView mListView;
    ArrayList<Goods> mGoodsList;
    GoodsAdapter mAdapter;
    TextView mNoRecent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_goods);

        mListView = (ListView) findViewById(R.id.goodsList);
        DB db = DB.getInstance(this);

        // Loaded only here, so the list does not refresh while the activity stays open.
        mGoodsList = db.getRecentGoods();
        mAdapter = new GoodsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mNoRecent = (TextView) this.findViewById(R.id.noRecent);

        // Only the empty case touches the hint; otherwise the visibility set in the layout stands.
        if (mGoodsList.size() == 0) {
            mNoRecent.setText(getString(R.string.no_recent_goods));
            mNoRecent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Goods gData = mGoodsList.get(position);
        Intent data = new Intent(this, AddSpendCreditActivity.class);
        data.putExtra("category_name", gData.category_name);
        data.putExtra("name", gData.name);
        // result code 2 marks a goods picked from the recent list
        if (this.getParent() == null) {
            this.setResult(2, data);
        } else {
            this.getParent().setResult(2, data);
        }
        finish();
    }

    class GoodsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGoodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGoodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; the image is hidden and the text reset on
            // every call, so no stale content survives reuse.
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(
                        R.layout.simple_child_item_layout, null);
            }
            ImageView imageView = (ImageView) v
                    .findViewById(R.id.childItemImage);
            imageView.setVisibility(View.GONE);
            TextView textView = (TextView) v
                    .findViewById(R.id.childItemTextViewLeft);

            textView.setText(mGoodsList.get(position).name);
            // setPadding takes pixels, so the 20 px indent does not scale with screen density.
            textView.setPadding(20, 0, 0, 0);
            return v;
        }

    }
}
