package org.soltador.accountrecorder.ui;

/**
 * 修改密码: shows the account page given in the "url" extra.
 */
public class ModifyPasswordActivity extends WebBrowserActivity {
}
