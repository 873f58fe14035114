/*
 * Lists the income categories (type 0 in DB) in a ListView and adds a footer row that opens a
 * dialog for adding one. refresh reloads mCategories from DB and rebuilds the adapter's name
 * strings from that same list, so list positions and mCategories indexes always match. When the
 * launching intent carries type=true, tapping a row returns that category's name as the
 * category_name extra with RESULT_OK and closes the screen; otherwise the rows only display. After
 * a successful insert the add dialog calls refresh, so the new category appears at once.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

/**
 * Income categories (type 0). With the extra type=true it is a picker and returns category_name;
 * as the income tab of EditCategoryActivity it only lists and adds categories.
 */
public class IncomeGoodsCategoryActivity extends BaseActivity implements EditCategoryActivity.IEditCategory {

    ListView mListView;
    /**
     * Loaded by refresh in the same order as the adapter's strings, so adapter position i is
     * mCategories.get(i).
     */
    ArrayList<GoodsCategory> mCategories;
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.income_goods_category_layout);
        // This one extra decides both the title and whether the pick listener is installed below.
        boolean pick = getIntent().getBooleanExtra("type", false);
        setTitle(pick ? "选择收入类别" : "收入类别");

        mListView = (ListView) findViewById(R.id.income_category_list);
        // 底部的增加类别按钮
        View footer = LayoutInflater.from(this).inflate(R.layout.category_edit_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddCategory();
            }
        });
        // The footer is added before setAdapter, which older ListView versions require for footer
        // views.
        mListView.addFooterView(footer);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        // refresh fills mAdapter, so it must run after the adapter is created.
        refresh();

        if (pick) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent data = new Intent();
                    // Relies on refresh having filled mCategories and the adapter from one list,
                    // so i indexes both.
                    data.putExtra("category_name", mCategories.get(i).name);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    /**
     * Re-reads the type-0 categories and replaces the adapter contents in place; clearing and
     * re-adding keeps the same adapter object, so the ListView needs no new setAdapter.
     */
    private void refresh() {
        mCategories = DB.getInstance(this).getGoodsCategories(0);
        mAdapter.clear();
        for (GoodsCategory category : mCategories) {
            mAdapter.add(category.name);
        }
    }

    /**
     * Also run from the footer row. It reads a name in a dialog and inserts it as an income
     * category (type 0).
     */
    @Override
    public void showAddCategory() {
        View v = getLayoutInflater().inflate(R.layout.modifycategory, null);
        final EditText categoryEditText = (EditText) v.findViewById(R.id.editTextModifyCategory);
        new AlertDialog.Builder(this)
                .setTitle("输入类别名称")
                .setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed first, so input made only of spaces counts as empty.
                        String name = categoryEditText.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(IncomeGoodsCategoryActivity.this, "类别不能为空", Toast.LENGTH_LONG).show();
                        } else if (DB.getInstance(IncomeGoodsCategoryActivity.this).addGoodsCategory(name, 0) == -1) {
                            Toast.makeText(IncomeGoodsCategoryActivity.this, "增加类别失败,不可以增加重复的类别", Toast.LENGTH_LONG).show();
                        } else {
                            // The list is reloaded only after an insert that succeeded.
                            refresh();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }
}
