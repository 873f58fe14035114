/*
 * Edits one spend goods item named by the id, name and category extras. onCreate fills the name
 * field and a spinner of the spend categories (type 1), preselecting the one whose name equals the
 * category extra. Save writes the new name and the chosen category with DB.modifyGoods and, when
 * the name changed, renames it in credit records with modifyCreditGoods. Delete asks for
 * confirmation and then calls removeGoods. Both paths set RESULT_OK and finish so the caller can
 * reload.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

/**
 * 修改子项: renames a spend goods, moves it to another spend category or deletes it. Extras: int
 * id, category (its category name) and name. Returns RESULT_OK after a change.
 */
public class ModifyGoodsCategoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * -1 when the intent has no id extra.
     */
    int mId;
    String mName;
    EditText mNameEditText;
    Spinner mCategorySpinner;
    /**
     * In the same order as the spinner entries, so a spinner position indexes this list directly.
     */
    ArrayList<GoodsCategory> mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_goods_category_layout);
        setTitle("修改子项");

        mId = getIntent().getIntExtra("id", -1);
        mName = getIntent().getStringExtra("name");
        String category = getIntent().getStringExtra("category");

        mNameEditText = (EditText) findViewById(R.id.modify_goods_name);
        mNameEditText.setText(mName);
        // Puts the cursor after the prefilled name.
        mNameEditText.setSelection(mName.length());

        // spend categories are type 1
        mCategories = DB.getInstance(this).getGoodsCategories(1);
        String[] names = new String[mCategories.size()];
        // Stays 0 when no name matches, so the first category is then preselected; if several
        // match, the loop keeps the last. Example: categories A, B, C with category "B" gives
        // current = 1.
        int current = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = mCategories.get(i).name;
            if (names[i].equals(category)) {
                current = i;
            }
        }
        mCategorySpinner = (Spinner) findViewById(R.id.modify_goods_category);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategorySpinner.setAdapter(adapter);
        mCategorySpinner.setSelection(current);

        findViewById(R.id.modify_goods_save).setOnClickListener(this);
        findViewById(R.id.modify_goods_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_goods_save: {
                // Trimmed, so a name of only spaces is rejected below and nothing is saved.
                String newName = mNameEditText.getText().toString().trim();
                int pos = mCategorySpinner.getSelectedItemPosition();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(this, "物品名称不能为空!", Toast.LENGTH_LONG).show();
                    return;
                }
                // pos indexes mCategories because the spinner adapter was built from this same
                // list.
                GoodsCategory category = mCategories.get(pos);
                DB db = DB.getInstance(this);
                // Both the category id and its name are written with the goods.
                db.modifyGoods(mId, newName, category._id, category.name);
                // 账单里记的是物品名称，一起改掉
                if (!mName.equals(newName)) {
                    db.modifyCreditGoods(mName, newName);
                }
                setResult(RESULT_OK);
                finish();
            }
                break;
            case R.id.modify_goods_delete:
                new AlertDialog.Builder(this)
                        .setTitle("删除子项")
                        .setMessage("确定删除" + mName + "吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the goods row with this id is removed; this path makes no
                                // call for credit records.
                                DB.getInstance(ModifyGoodsCategoryActivity.this).removeGoods(mId);
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
                break;
        }
    }
}
