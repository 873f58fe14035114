package org.soltador.accountrecorder.ui;

/**
 * 常见问题: the FAQ page the main menu also opens.
 */
public class FqaActivity extends WebBrowserActivity {

    @Override
    protected String getUrl() {
        return "http://help.example/fqa.html";
    }
}
