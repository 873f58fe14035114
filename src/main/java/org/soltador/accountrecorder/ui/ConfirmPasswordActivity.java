/*
 * Checks a password before opening MainActivity. The screen shows the stored PasswordHint setting,
 * and pressing the confirm button compares the typed text with the stored Password setting.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.provider.DB;

public class ConfirmPasswordActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_layout);
        TextView titleTextView = (TextView)findViewById(R.id.textViewTitle);
        titleTextView.setText("密码验证");
        String pwdHint = DB.getInstance(this).getSetting("PasswordHint");
        TextView passwordHintTextView = (TextView)findViewById(R.id.passwordHintTextView);
        passwordHintTextView.setText(pwdHint);
        Button btnSure = (Button)findViewById(R.id.btnSure);
        btnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.btnSure:
                String pwd = DB.getInstance(this).getSetting("Password");
                EditText passwordEditTextView = (EditText)findViewById(R.id.passwordEditText);
                String pwdInput = passwordEditTextView.getText().toString();
                // The comparison is exact and case-sensitive. On a match, MainActivity starts and
                // this activity finishes, so Back does not return to the prompt. Otherwise a toast
                // is shown and the input stays.
                if(pwd.equals(pwdInput)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, "密码错误", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
