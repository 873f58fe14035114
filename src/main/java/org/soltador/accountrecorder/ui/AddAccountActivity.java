/*
 * Screen for adding a new account or editing a stored one, chosen by the "id" and "isModify"
 * intent extras. onCreate loads every Account from DB and finds the one whose _id equals either
 * the edited id or the "defaultAccount" preference. It fills the form from that account and shows
 * or hides the card and bank-name rows by type. onClick handles the type and bank pickers, the
 * max-amount field, the default toggle and the save button, recording the picks in mType and
 * mIconPos. onSave reads those two fields and the form together to build a fresh Account, and
 * onActivityResult fills the max amount returned by NumberKeybordActivity.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.SettingButton;

public class AddAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stored account matched in onCreate; in edit mode its _id, icon and frequency are carried
     * into the saved copy, and it stays null when no stored id matches.
     */
    Account mAccount;
    Button mBtnSelectName;
    /**
     * Index into mTypeStrings that is saved as Account.type; it starts at 0 and changes from the
     * matched account or the type picker.
     */
    int mType;
    int mId;
    /**
     * Position picked in the bank_names list, saved as the icon; -1 means no bank was picked on
     * this screen.
     */
    int mIconPos = -1;
    boolean mIsModify;
    /**
     * Labels in type-index order, so a stored type of 3 shows the fourth label; the last label
     * also covers out-of-range types.
     */
    String[] mTypeStrings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account_layout);
        setTitle("增加/修改账户");

        // Without the extras mId is -1 and the screen runs in add mode.
        mId = getIntent().getIntExtra("id", -1);
        mIsModify = getIntent().getBooleanExtra("isModify", false);
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // In add mode the account under the default preference, or id 1 when unset, supplies the
        // starting type; edit mode looks up the edited id instead.
        long id = sharedPreferences.getInt("defaultAccount", 1);
        if (mIsModify) id = mId;

        mTypeStrings = new String[]{getString(R.string.cash), getString(R.string.bankCard),
                                    getString(R.string.creditCard), getString(R.string.virtualAccount), getString(R.string.trafficCard), "其他"};
        mBtnSelectName = (Button)findViewById(R.id.btnSelectName);
        mBtnSelectName.setOnClickListener(this);

        TextView textViewType = (TextView)findViewById(R.id.textViewType);
        textViewType.setText("现金");
        DB db = DB.getInstance(this);
        ArrayList<Account> list = db.query(Account.class);
        // Scans every account; when none matches, mType stays 0 and the label keeps its initial
        // text.
        for(Account account : list){
            if(account._id == id) {
                mAccount = account;
                mType = account.type;
                String text = "其他";
                // Guards the array index, so a stored type of 7 or -1 shows the fallback label
                // instead of throwing.
                if(mType >= 0 && mType < mTypeStrings.length) {
                    text = mTypeStrings[mType];
                }
                textViewType.setText(text);
            }
        }

        if(mIsModify) {
            EditText editTextName = (EditText) findViewById(R.id.editTextName);
            editTextName.setText(mAccount.name);
            editTextName.requestFocus();

            EditText editTextCardNumber = (EditText) findViewById(R.id.editTextCardNumber);
            editTextCardNumber.setText(mAccount.number);
        }

        // 银行卡(1)和信用卡(2)才可以选择银行名称
        Button btnSelectName = (Button)findViewById(R.id.btnSelectName);
        if(mType != 1 && mType != 2) {
            btnSelectName.setVisibility(View.GONE);
        }else{
            btnSelectName.setVisibility(View.VISIBLE);
        }

        // The type cannot change while editing, because its picker button is hidden.
        Button btnSelectType = (Button)findViewById(R.id.btnSelectType);
        btnSelectType.setOnClickListener(this);
        if(mIsModify) {
            btnSelectType.setVisibility(View.GONE);
        }

        TextView textViewMax = (TextView)findViewById(R.id.textViewMax);
        textViewMax.setOnClickListener(this);
        if(mIsModify) {
            textViewMax.setText(String.valueOf(mAccount.max));
        }

        if(mIsModify) {
            EditText editTextMemo = (EditText) findViewById(R.id.editTextMemo);
            editTextMemo.setText(mAccount.memo);
        }

        SettingButton btnAsDefault = (SettingButton)findViewById(R.id.btnAsDefault);
        btnAsDefault.setOnClickListener(this);
        btnAsDefault.setTitle("设为默认账户");

        // Editing the current default account starts with the toggle on; for id 1 the card row is
        // hidden as well.
        if(mIsModify && mId == sharedPreferences.getInt("defaultAccount", 1)) {
            btnAsDefault.setTitle("取消默认账户");
            btnAsDefault.setChecked(true);
            if(mId == 1) {
                final View cardLayout = findViewById(R.id.cardLayout);
                cardLayout.setVisibility(View.GONE);

                final View cardLine = findViewById(R.id.cardLayoutLine);
                cardLine.setVisibility(View.GONE);
            }
        }else if(!mIsModify){
            final View cardLayout = findViewById(R.id.cardLayout);
            cardLayout.setVisibility(View.GONE);

            final View cardLine = findViewById(R.id.cardLayoutLine);
            cardLine.setVisibility(View.GONE);
        }

        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
    }

    /**
     * Validates the form, builds a new Account and inserts or updates it; an empty name or type,
     * or a duplicate, returns early and leaves the screen open.
     */
    private void onSave(){
        EditText editTextwName = (EditText)findViewById(R.id.editTextName);
        String name = editTextwName.getText().toString();
        if(TextUtils.isEmpty(name)) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        TextView textViewType = (TextView)findViewById(R.id.textViewType);
        String type = textViewType.getText().toString();
        if(TextUtils.isEmpty(type)) {
            Toast.makeText(this, "类别不能空", Toast.LENGTH_LONG).show();
            return;
        }

        EditText editTextCardNumber = (EditText)findViewById(R.id.editTextCardNumber);
        String cardNumber = editTextCardNumber.getText().toString();

        TextView maxMoney = (TextView)findViewById(R.id.textViewMax);
        String maxString = maxMoney.getText().toString();
        // The field holds text written by onActivityResult, e.g. "250.0", which parses back to
        // 250.0.
        double max = Double.parseDouble(maxString);

        EditText editTextMemo = (EditText)findViewById(R.id.editTextMemo);
        String memo = editTextMemo.getText().toString();

        SettingButton btnAsDefault = (SettingButton)findViewById(R.id.btnAsDefault);
        boolean isCheck = btnAsDefault.isChecked();

        Account account = new Account();
        account.name = name;
        account.type = mType;
        account.number = cardNumber;
        account.max = max;
        account.memo = memo;
        account.icon = mIconPos;

        DB db = DB.getInstance(this);
        long ret;
        if(!mIsModify) {
            // Add mode makes one pass over all accounts, both to find the highest frequency and to
            // reject a duplicate.
            ArrayList<Account> list = db.query(Account.class);
            int maxFrequency = 0;
            for (Account tmp : list) {
                if(tmp.frequency > maxFrequency)
                    maxFrequency = tmp.frequency;
                // 名称、类别和卡号都相同的账户不能重复增加
                if(account.name.equals(tmp.name) && account.type == tmp.type && account.number.equals(tmp.number)) {
                    Toast.makeText(this, "该账户己存在", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // A new default account gets a frequency one above the highest, e.g. 4 when the
            // maximum is 3; otherwise the field is left as new Account has it.
            if(isCheck) account.frequency = maxFrequency + 1;
            ret = db.addEntity(account);
        }else {
            // Edit mode keeps the stored row id and frequency, and restores the old icon unless a
            // bank was picked on this screen.
            account._id = mAccount._id;
            if(mIconPos != -1) {
                account.icon = mIconPos;
            }else {
                account.icon = mAccount.icon;
            }
            account.frequency = mAccount.frequency;
            // Each save with the toggle on raises the frequency by one, e.g. 5 becomes 6.
            if(isCheck) account.frequency++;
            ret = db.update(account._id, account);
        }
        // A return value above 0 counts as success; the new row id, or the edited account's id,
        // is written as "defaultAccount".
        if(ret > 0) {
            if(isCheck) {
                SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
                sharedPreferences.edit().putInt("defaultAccount", mIsModify ? account._id : (int) ret).commit();
            }
            // Only add mode shows a success toast; both modes close the screen on success.
            if(!mIsModify) {
                Toast.makeText(this, "增加账户成功", Toast.LENGTH_LONG).show();
            }
            finish();
        }else{
            if(mIsModify) {
                Toast.makeText(this, "更新账户失败", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(this, "增加账户失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                onSave();
                break;
            case R.id.textViewMax: {
                Intent intent = new Intent(this, NumberKeybordActivity.class);
                // Request code 1 is the one onActivityResult uses to fill the max field.
                startActivityForResult(intent, 1);
                break;
            }

            case R.id.btnSelectType: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The picker always opens with the first item selected, whatever the current
                // mType.
                builder.setSingleChoiceItems(mTypeStrings, 0, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView textViewType = (TextView)findViewById(R.id.textViewType);
                        textViewType.setText(mTypeStrings[which]);
                        // The list position becomes the stored type directly, so the order of
                        // mTypeStrings is the type encoding.
                        mType = which;
                        Button btnSelectName = (Button)findViewById(R.id.btnSelectName);
                        final View cardLayout = findViewById(R.id.cardLayout);
                        final View cardLine = findViewById(R.id.cardLayoutLine);
                        cardLayout.setVisibility(View.VISIBLE);
                        cardLine.setVisibility(View.VISIBLE);
                        // Types 1 and 2 show the bank picker; type 0 hides the whole card row; any
                        // other type shows the card row without the bank picker.
                        if(mType == 1 || mType == 2) {
                            btnSelectName.setVisibility(View.VISIBLE);
                        } else if(mType == 0){
                            btnSelectName.setVisibility(View.GONE);
                            cardLayout.setVisibility(View.GONE);
                            cardLine.setVisibility(View.GONE);
                        }else {
                            btnSelectName.setVisibility(View.GONE);
                        }
                    }
                });
                builder.show();
                break;
            }
            case R.id.btnAsDefault:{
                // Only edit mode writes the preference at once; in add mode onSave reads the
                // toggle after the new row id is known.
                if(mIsModify) {
                    SettingButton btnAsDefault = (SettingButton) findViewById(R.id.btnAsDefault);
                    if(btnAsDefault.isChecked()) {
                        Utility.saveToSharedPrefrence(this, "defaultAccount", mAccount._id);
                    }else {
                        // Switching the toggle off resets the default to id 1, the same fallback
                        // used when the preference is unset.
                        Utility.saveToSharedPrefrence(this, "defaultAccount", 1);
                    }
                }
                break;
            }
            case R.id.btnSelectName: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String[] banks = getResources().getStringArray(R.array.bank_names);
                // The list opens with the first bank selected.
                builder.setSingleChoiceItems(banks, 0, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] banks = getResources().getStringArray(R.array.bank_names);
                        EditText editTextName = (EditText)findViewById(R.id.editTextName);
                        editTextName.setText(banks[which]);
                        // The bank name replaces the name text, and its position is saved as the
                        // icon in onSave.
                        mIconPos = which;
                    }
                });
                builder.show();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, matching the call made for the max field.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // A missing "data" extra reads as 0 and shows as "0.0"; a null intent leaves
                    // the field unchanged.
                    double result = data.getDoubleExtra("data", 0);
                    TextView maxMoney = (TextView)findViewById(R.id.textViewMax);
                    maxMoney.setText(String.valueOf(result));
                }
                break;
            default:
                break;
        }
    }
}
