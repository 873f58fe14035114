package stubplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * CaptureActivity: stands in for the launcher activity of the capture plug-in app 随拍记 (package
 * org.soltador.plugin.capture), a separate app that reads a product's barcode with the camera, or
 * takes a photo of a receipt, and hands the result back to the app. No camera is here, so it
 * answers at once as if one product had been scanned: it returns RESULT_OK with the extras
 * AddSpendCreditActivity.fillFromPlugin reads (barcode, goods, price, time, company, imagePath,
 * memo). The host's part (install the package with this activity as its launcher) is done by the
 * launcher under Robolectric (AppRunner.installPlugins).
 */
public class CaptureActivity extends Activity {
    public static final String PACKAGE = "org.soltador.plugin.capture";
    private static final String BARCODE = "6901028075831";
    public static final String GOODS = "矿泉水";
    public static final double PRICE = 2.5;
    private static final String COMPANY = "饮料公司";
    public static final String MEMO = "扫码: " + BARCODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("barcode", BARCODE);
        data.putExtra("goods", GOODS);
        data.putExtra("price", PRICE);
        data.putExtra("time", System.currentTimeMillis());
        data.putExtra("company", COMPANY);
        data.putExtra("imagePath", "");
        data.putExtra("memo", MEMO);
        setResult(RESULT_OK, data);
        finish();
    }
}
