/*
 * Imports records from a CSV file whose path is typed in or picked through the system chooser. The
 * checked radio button selects one of the two CSVUtils formats. Preview shows the file's first
 * lines; import reruns the preview and proceeds only if the file could be read. The import then
 * runs on a worker thread behind a non-cancelable progress dialog and reports the count or an
 * error.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.CSVUtils;

/**
 * 从其他软件导入: imports a CSV file exported by 随手记 or SuperMoney. The file is typed in or
 * picked, its first lines are shown, and the import runs on a worker thread.
 */
public class ImportFromThridPartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Identifies the file-picker result in onActivityResult.
     */
    private static final int REQUEST_PICK = 1;

    EditText mPathEditText;
    RadioGroup mTypeGroup;
    TextView mHeadTextView;
    ProgressDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_from_thrid_part_layout);
        setTitle("从其他软件导入");
        setSubTitle("支持随手记、SuperMoney导出的CSV文件");

        mPathEditText = (EditText) findViewById(R.id.import_path);
        // Prefilled with the external storage root plus a slash, so only the file name needs
        // typing.
        mPathEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
        mTypeGroup = (RadioGroup) findViewById(R.id.import_type_group);
        mHeadTextView = (TextView) findViewById(R.id.import_head);

        findViewById(R.id.import_pick).setOnClickListener(this);
        findViewById(R.id.import_preview).setOnClickListener(this);
        findViewById(R.id.import_button).setOnClickListener(this);
    }

    private int getType() {
        // Any checked id other than R.id.import_type_supermoney, including none checked, selects
        // TYPE_SHUISHOUJI.
        return mTypeGroup.getCheckedRadioButtonId() == R.id.import_type_supermoney
                ? CSVUtils.TYPE_SUPERMONEY : CSVUtils.TYPE_SHUISHOUJI;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.import_pick: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The chosen file comes back through onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "选择CSV文件"), REQUEST_PICK);
            }
                break;
            case R.id.import_preview:
                showHead();
                break;
            case R.id.import_button:
                // An unreadable file stops here, before the worker thread and dialog are started.
                if (showHead()) {
                    doImport();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code is ignored.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            String path = toFilePath(data.getData());
            if (path != null) {
                mPathEditText.setText(path);
                showHead();
            }
        }
    }

    /**
     * A file Uri gives its path; other content is copied to the cache, since CSVUtils reads paths.
     */
    private String toFilePath(Uri uri) {
        // A file Uri already names a path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Each non-file pick overwrites the same cache file.
        File dest = new File(getCacheDir(), "import.csv");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // Closed before returning so the copy is complete on disk; the later closeQuietly
            // calls cover the failure path.
            out.close();
            in.close();
            return dest.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法读取所选文件", Toast.LENGTH_LONG).show();
            return null;
        } finally {
            Utility.closeQuietly(out);
            Utility.closeQuietly(in);
        }
    }

    /**
     * Shows the head of the file in the chosen format; false if it can't be read.
     */
    private boolean showHead() {
        String path = mPathEditText.getText().toString().trim();
        // Null means the file could not be read in the chosen format.
        String[] contents = CSVUtils.readCSVHeadContent(this, path, getType());
        if (contents == null) {
            Toast.makeText(this, "无法读取文件", Toast.LENGTH_LONG).show();
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : contents) {
            // Null lines are skipped, so short files show fewer lines.
            if (line != null) {
                sb.append(line).append('\n');
            }
        }
        mHeadTextView.setText(sb.toString());
        return true;
    }

    private void doImport() {
        final String path = mPathEditText.getText().toString().trim();
        final int type = getType();
        final Context context = getApplicationContext();
        // Indeterminate and not cancelable, so another import cannot be started while this one
        // runs.
        mWaitDialog = ProgressDialog.show(this, null, "正在导入...", true, false);
        new Thread(new Runnable() {
            public void run() {
                int count;
                try {
                    if (type == CSVUtils.TYPE_SUPERMONEY) {
                        count = CSVUtils.importFromSuperMoneyCSV(context, path, null);
                    } else {
                        count = CSVUtils.importFromShuiShouJiCSV(context, path, null);
                    }
                } catch (RuntimeException e) {
                    // a bad row stops the import; rows before it stay
                    e.printStackTrace();
                    // -1 marks failure in the message below.
                    count = -1;
                }
                final String text = count < 0 ? "导入出错，请检查文件格式是否正确"
                        : "成功导入" + count + "条记录";
                // The dialog and views may only be touched on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mWaitDialog.dismiss();
                        mHeadTextView.setText(text);
                        Toast.makeText(ImportFromThridPartActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
