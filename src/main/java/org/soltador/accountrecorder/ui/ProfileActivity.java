/*
 * Shows the signed-in cloud account's profile. onCreate first fills the views from the values
 * cached in the current WDZBSyncSource. refeshInfo then fetches the server profile and overwrites
 * those views, adding the last sync record. mAccountInfo is the state shared between these steps
 * and the modify button, which hands it to ModifyProfileActivity; a RESULT_OK from that screen
 * triggers another fetch. Nothing loads unless the sync source is a WDZBSyncSource with a uid, and
 * a failed fetch closes the screen.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.AccountInfo;
import org.soltador.accountrecorder.data.HttpResult;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.accountrecorder.widget.CircleImageView;
import org.soltador.http.IHttpResponse;
import org.soltador.http.WDZBAPI;
import org.soltador.http.WDZBRequest;
import org.soltador.utils.ImageLoader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity{

    TextView mAccountTextView;
    TextView mSexTextView;
    TextView mSummaryTextView;
    TextView mSyncDate;
    TextView mSyncSize;
    CircleImageView mCircleImageView;
    /**
     * Null until onCreate finds a signed-in source; each successful refresh replaces it with a new
     * object rather than updating its fields, so the modify button passes the latest copy.
     */
    AccountInfo mAccountInfo;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        setTitle("个人资料");

        ImageButton btnModify = (ImageButton) findViewById(R.id.modify);
        btnModify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Without a signed-in source there is no info to edit, so the click is ignored;
                // request code 1001 is matched again in onActivityResult.
                if (mAccountInfo != null) {
                    Intent intent = new Intent(ProfileActivity.this, ModifyProfileActivity.class);
                    intent.putExtras(AccountInfo.toBundle(mAccountInfo));
                    startActivityForResult(intent, 1001);
                }
            }
        });

        View modifyPassword = findViewById(R.id.modify_password);
        modifyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ProfileActivity.this, ModifyPasswordActivity.class);
                // Falls back to an empty account parameter when no profile is loaded; Uri.encode
                // keeps characters such as @ or & in the name from breaking the query string.
                String account = "";
                if(mAccountInfo != null && mAccountInfo.name != null)
                {
                    account = mAccountInfo.name;
                }
                intent.putExtra("url", "http://profile.example/account?account="+Uri.encode(account));
                startActivity(intent);
            }
        });

        mCircleImageView = (CircleImageView) findViewById(R.id.head);
        mAccountTextView = (TextView) findViewById(R.id.account);
        // Placeholder until the cached name or the server response replaces it; it stays if no
        // account is signed in.
        mAccountTextView.setText("...");
        mSexTextView = (TextView) findViewById(R.id.sex);
        mSummaryTextView = (TextView) findViewById(R.id.summary);

        // The last-sync date and size are filled only by refeshInfo, and only when the server
        // returns at least one sync record.
        mSyncDate = (TextView) findViewById(R.id.text);
        mSyncSize = (TextView) findViewById(R.id.text2);

        Sync sync = Sync.getInstance(this);
        ISyncSource syncSource = sync.getSyncSource();
        // A stored uid is enough: the account stays signed in across restarts, as LeftMenu shows it
        if(syncSource != null && syncSource instanceof WDZBSyncSource && !TextUtils.isEmpty(((WDZBSyncSource) syncSource).getUid()))
        {
            WDZBSyncSource wdzbSyncSource = (WDZBSyncSource) syncSource;
            String uid = wdzbSyncSource.getUid();

            ImageLoader.getInstance(this).load(wdzbSyncSource.getHead(), mCircleImageView);
            mAccountTextView.setText(wdzbSyncSource.getUserName());
            // 0 shows 男 and any other value 女; refeshInfo repeats the same rule.
            if (wdzbSyncSource.getSex() == 0){
                mSexTextView.setText("男");
            } else {
                mSexTextView.setText("女");
            }

            String summary = wdzbSyncSource.getSummary();
            // An empty cached summary leaves whatever text the layout already has.
            if(!TextUtils.isEmpty(summary)) {
                mSummaryTextView.setText(summary);
            }

            mAccountInfo = new AccountInfo();
            // A non-numeric uid is only logged and id is left unset, so the rest of the cached
            // info can still be passed by the modify button.
            try {
                mAccountInfo.id = Long.parseLong(uid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mAccountInfo.name = wdzbSyncSource.getUserName();
            mAccountInfo.head = wdzbSyncSource.getHead();
            mAccountInfo.sex = wdzbSyncSource.getSex();
            mAccountInfo.summary = summary;

            // The cached values show at once; this request replaces them when the server answers.
            refeshInfo(wdzbSyncSource, uid);
        }
    }

    /**
     * Fetches the profile for uid. On code 0 it rebuilds mAccountInfo, stores the new head in
     * source and refreshes the views. A null result or any other code shows the server message, or
     * a connection error, and finishes the activity.
     */
    private void refeshInfo(final WDZBSyncSource source, final String uid) {
        WDZBAPI.getProfile(uid, new WDZBRequest(new IHttpResponse<HttpResult>() {
            @Override
            public void onResponse(HttpResult result) {
                if(result != null && result.code == 0)
                {
                    JSONObject data = result.data;
                    // Each key is read with a throwing getter, so a missing field aborts the rest
                    // of the block at that point, and views not yet updated keep their earlier
                    // values.
                    try {
                        String nick = data.getString("nick");
                        String name = data.getString("name");
                        String head = data.getString("head");
                        int sex = data.getInt("sex");
                        String email = data.getString("mail");
                        long lastLoginTime = data.getLong("time");
                        String summary = data.getString("summary");
                        mAccountInfo = new AccountInfo();
                        // uid must parse as a long here; a NumberFormatException is caught below
                        // like a JSON error, before the head is stored.
                        mAccountInfo.id = Long.parseLong(uid);
                        mAccountInfo.lastLoginTime = lastLoginTime;
                        mAccountInfo.nick = nick;
                        mAccountInfo.name = name;
                        mAccountInfo.head = head;
                        mAccountInfo.sex = sex;
                        mAccountInfo.email = email;
                        mAccountInfo.summary = summary;

                        // Writing the head back to the source keeps the cached value current, and
                        // onActivityResult reloads the head from there.
                        source.setHead(head);
                        ImageLoader.getInstance(ProfileActivity.this).load(head, mCircleImageView);


                        JSONArray jsonArray = data.getJSONArray("sync_records");

                        mAccountTextView.setText(name);

                        if (sex == 0){
                            mSexTextView.setText("男");
                        } else {
                            mSexTextView.setText("女");
                        }
                        mSummaryTextView.setText(mAccountInfo.summary);

                        // Only the record at index 0 is shown; an empty array leaves the date and
                        // size views untouched.
                        if(jsonArray.length() > 0)
                        {
                            JSONObject lastSyncJson = jsonArray.getJSONObject(0);
                            long timeSeconds = lastSyncJson.getLong("timestamp");
                            long size= lastSyncJson.getLong("size");
                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The timestamp is in seconds while Date expects milliseconds, so 90
                            // becomes 90000.
                            mSyncDate.setText(sf.format(new Date(timeSeconds * 1000)));
                            mSyncSize.setText(Utility.getSizeString(size));
                        }

                        // The sync-data entry gets its click handler only here, after the whole
                        // profile has parsed.
                        View v = findViewById(R.id.syncData);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(ProfileActivity.this, SyncDataManagerActivity.class);
                                startActivity(intent);
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The screen closes on any failure, even when cached values were already
                    // shown.
                    Toast.makeText(ProfileActivity.this, result != null ? result.msg : "连接服务器出错", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request made by the modify button; a cancelled edit changes nothing.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK)
        {
            Sync sync = Sync.getInstance(this);
            ISyncSource syncSource = sync.getSyncSource();
            if(syncSource instanceof WDZBSyncSource)
            {
                WDZBSyncSource wdzbSyncSource = (WDZBSyncSource) syncSource;
                String uid = wdzbSyncSource.getUid();
                // The head is reloaded from the source first, then the full profile is fetched
                // again.
                ImageLoader.getInstance(this).load(wdzbSyncSource.getHead(), mCircleImageView);
                refeshInfo(wdzbSyncSource, uid);
            }
        }

    }
}
