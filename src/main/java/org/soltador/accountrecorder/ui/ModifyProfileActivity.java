/*
 * Edits the sex and summary of the account described by the AccountInfo built from the intent
 * extras, and sends them with WDZBAPI.updateProfile2 on a worker thread. save reads the form on
 * the UI thread, disables the button and starts the request. Back on the UI thread through
 * runOnUiThread, it enables the button again and shows the server's message or a fallback. It
 * finishes with RESULT_OK only when the server answered with code 0.
 */
package org.soltador.accountrecorder.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONObject;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.AccountInfo;
import org.soltador.http.WDZBAPI;
import org.soltador.oauth.Response;

/**
 * 修改资料: sex and summary of the signed-in account, from the AccountInfo extras ProfileActivity
 * passes. Returns RESULT_OK once the server has saved them.
 */
public class ModifyProfileActivity extends BaseActivity {

    AccountInfo mAccountInfo;
    RadioGroup mSexGroup;
    EditText mSummaryEditText;
    Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_profile_layout);
        setTitle("修改资料");

        mAccountInfo = AccountInfo.fromBundle(getIntent().getExtras());
        setSubTitle(mAccountInfo.name);

        mSexGroup = (RadioGroup) findViewById(R.id.profile_sex_group);
        // sex 0 is 男, anything else 女, as ProfileActivity shows it
        mSexGroup.check(mAccountInfo.sex == 0 ? R.id.profile_male : R.id.profile_female);
        mSummaryEditText = (EditText) findViewById(R.id.profile_summary);
        mSummaryEditText.setText(mAccountInfo.summary);

        mBtnSave = (Button) findViewById(R.id.profile_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The reverse mapping: male gives 0, and any other checked id, or none, gives 1.
        final int sex = mSexGroup.getCheckedRadioButtonId() == R.id.profile_male ? 0 : 1;
        final String summary = mSummaryEditText.getText().toString();
        final String uid = String.valueOf(mAccountInfo.id);
        // Stays disabled until the reply is handled, so a second tap cannot start a parallel
        // request.
        mBtnSave.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                String msg = null;
                boolean ok = false;
                try {
                    Response response = WDZBAPI.updateProfile2(uid, sex, summary);
                    // Success needs a non-null response, an ok status and a JSON code of 0. Code
                    // 3, for example, leaves ok false but still keeps the server's msg for the
                    // toast.
                    if (response != null && response.isOk()) {
                        JSONObject ret = response.asJSONObject();
                        ok = ret.getInt("code") == 0;
                        msg = ret.optString("msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = ok;
                // optString returns an empty string when msg is missing, which also falls back to
                // the fixed success or failure text.
                final String text = TextUtils.isEmpty(msg) ? (ok ? "保存成功" : "保存失败") : msg;
                // The button and toast are handled on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mBtnSave.setEnabled(true);
                        Toast.makeText(ModifyProfileActivity.this, text, Toast.LENGTH_LONG).show();
                        if (success) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
