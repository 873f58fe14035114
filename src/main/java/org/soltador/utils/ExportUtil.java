/*
 * Writes account records to a file in one of three formats. exportHtml builds the page with
 * XmlWriter (header, then body, then toHtml), writes it and reports success or failure with a
 * toast; exportCSV and exportTEXT both delegate to CSVUtils.export with a comma separator and
 * return its result without a toast.
 */
package org.soltador.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.CSVUtils;
import org.soltador.accountrecorder.provider.XmlWriter;

public class ExportUtil {

    public static boolean exportHtml(Context context, ArrayList<Credit> credits, String filePath) {
        boolean result = true;
        XmlWriter xml = new XmlWriter(context);
        xml.writeHeader();
        xml.writeBody(credits);
        String html = xml.toHtml();
        try {
            FileOutputStream fout = new FileOutputStream(filePath);
            try {
                // getBytes encodes with the platform default charset.
                fout.write(html.getBytes());
            } finally {
                // Closes the stream even when the write fails; that failure still reaches the
                // catch, which shows the failure toast and returns false.
                fout.close();
            }
            Toast.makeText(context, "文件己导出到" + filePath, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "文件导出失败!", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    public static boolean exportCSV(Context context, String version, String date, ArrayList<Credit> credits, String filePath) {
        return CSVUtils.export(credits, version, ',', date, filePath);
    }

    public static boolean exportTEXT(Context context, String version, String date, ArrayList<Credit> credits, String filePath) {
        return CSVUtils.export(credits, version, ',', date, filePath);
    }
}
