package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.provider.DB;

/**
 * The spend goods picker, also the spend tab of EditCategoryActivity and SelectGoodsActivity. As a
 * tab, a picked goods goes to the tab host's result (extra type=true), or, when only editing,
 * a tap picks nothing.
 */
public class SpendGoodsCategoryActivity extends SlidingSpendGoodsCategoryActivity implements EditCategoryActivity.IEditCategory {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParent() == null) {
            return;
        }
        if (!getIntent().getBooleanExtra("type", false)) {
            setTitle("支出类别");
            mGoodsList.setOnItemClickListener(null);
            return;
        }
        mGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Goods goods = mGoodsAdapter.getItem(i);
                Intent data = new Intent();
                data.putExtra("category_name", goods.category_name);
                data.putExtra("name", goods.name);
                getParent().setResult(RESULT_OK, data);
                DB.getInstance(SpendGoodsCategoryActivity.this).updateGoodsFrequency(goods._id, goods.frequency + 1);
                finish();
            }
        });
    }
}
