/*
 * Builds an HTML report of credit records in one shared buffer. writeHeader appends the
 * template.html asset, and writeBody appends the body: a title line with a date range and totals,
 * a table with one row per credit, and a footer with the generation date. toHtml wraps the buffer
 * in html tags. Every call appends to mHtmlBuilder in call order, so writeHeader must run before
 * writeBody, and nothing clears the buffer between reports.
 */
package org.soltador.accountrecorder.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;

public class XmlWriter {
    /**
     * The format arguments are the first and last row dates, then the spending, income and net
     * total. Each amount is printed with two decimals.
     */
    private static final String TABLE_TITLE_LEFT_TAG = "<div class='a_left'>日期:%s~%s 消费:<span class='fc_red'>%.2f¥</span> 收入:<span class='fc_green'>%.2f¥</span> 合计:%.2f¥</div>";
    private static final String TABLE_TITLE_RIGHT_TAG = "<div class='a_right'><a href='javascript:window.print();'>打印</a></div></div>";
    private static final String TABLE_TAG = "<table class='data_box' border='1px' borderColor='#557488'>%s</table>";
    private static final String TABLE_HEAD_TAG = "<tr><th width='40px'>序号</th><th width='50px'>类型</th><th width='60px'>金额</th>" +
            "<th width='100px'>物品</th><th width='100px'>类别</th><th width='100px'>日期</th>" +
            "<th width='200px'>地点</th><th width='200px'>备注</th></tr>";
    private static final String TABLE_ROW_TAG = "<tr class='white_bg' onmouseover='onMouseOver(this, 1)' onmouseout='onMouseOut(this, 1)'>%s</tr>";
    private static final String BOTTOM_TAG = "<div class='app_info'>我的账本生成于%s</div>";

    /**
     * Holds fragments in the order they are appended. It is never reset, so reusing an instance
     * appends a second report after the first.
     */
    StringBuilder mHtmlBuilder;
    Context mContext;

    public XmlWriter(Context context) {
        mContext = context;
        mHtmlBuilder = new StringBuilder();
    }

    public String toHtml() {
        return "<html>" + mHtmlBuilder.toString() + "</html>";
    }

    /**
     * Reads the asset in 512-byte chunks and appends it only after the whole file has been read.
     * Any exception is swallowed, so a failed read appends nothing and the report has no header.
     * toString decodes the bytes with the platform default charset.
     */
    public void writeHeader() {
        AssetManager am = mContext.getAssets();
        InputStream is = null;
        try {
            ByteArrayOutputStream template = new ByteArrayOutputStream();
            is = am.open("template.html");
            byte[] bytes = new byte[512];
            int size = -1;
            // read returns -1 at end of stream, which ends the loop. A zero-length read writes
            // nothing and loops again.
            while ((size = is.read(bytes)) >= 0) {
                template.write(bytes, 0, size);
            }
            mHtmlBuilder.append(template.toString());
        } catch (Exception e) {
        } finally {
            Utility.closeQuietly(is);
        }
    }

    public void writeBody(ArrayList<Credit> credits) {
        String tdTag = "<td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>";
        // minus stays zero or negative. For example, a type 1 row of 30 and a type 0 row of 100
        // give plus=100, minus=-30 and total=70, and the title shows 30.00 spent, 100.00 income
        // and 70.00 total.
        double plus = 0, minus = 0, total = 0;
        String min = "", max = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < credits.size(); i++) {
            Credit credit = credits.get(i);
            String no = String.valueOf(i + 1);
            String type = "";
            // Types 3 and 4 get a label but are left out of all totals. Any other type value gets
            // an empty label and is also left out.
            switch (credit.type) {
                case 0:
                    type = "收入";
                    plus += credit.price;
                    break;
                case 1:
                    type = "支出";
                    minus -= credit.price;
                    break;
                case 2:
                    type = "群支出";
                    minus -= credit.price;
                    break;
                case 3:
                    type = "借款";
                    break;
                case 4:
                    type = "还款";
                    break;
            }
            String price = String.valueOf(credit.price);
            String goods = credit.goods;
            if (TextUtils.isEmpty(credit.goods)) {
                goods = "";
            }
            // String.valueOf turns each field into text before it is HTML-escaped. The price is
            // inserted unescaped.
            String category = TextUtils.htmlEncode(String.valueOf(credit.category));
            String date = TextUtils.htmlEncode(String.valueOf(credit.date));
            String address = TextUtils.htmlEncode(String.valueOf(credit.address));
            String memo = TextUtils.htmlEncode(String.valueOf(credit.memo));
            String json = String.format(tdTag, no, type, price, TextUtils.htmlEncode(goods), category, date, address, memo);
            String tr = String.format(TABLE_ROW_TAG, json);
            sb.append(tr);
            // The range shows the first and last row's dates, not a computed minimum and maximum,
            // so it depends on the list order. An empty list leaves both blank and every total at
            // zero.
            if (i == 0) {
                min = date;
            }
            if (i == credits.size() - 1) {
                max = date;
            }
        }
        total = plus + minus;
        String tag1 = String.format(TABLE_TITLE_LEFT_TAG, min, max, -minus, plus, total);
        String tableTag = String.format(TABLE_TAG, TABLE_HEAD_TAG + sb.toString());
        mHtmlBuilder.append("<body><div class='action'>");
        mHtmlBuilder.append(tag1);
        mHtmlBuilder.append(TABLE_TITLE_RIGHT_TAG);
        mHtmlBuilder.append(tableTag);
        writeBottom();
        mHtmlBuilder.append("</div>" + "</body>");
    }

    /**
     * Stamps the current time using the device's default time zone.
     */
    private void writeBottom() {
        long cur = System.currentTimeMillis();
        String date = DateFormat.format("yyyy年MM月dd日", cur).toString();
        String bottom = String.format(BOTTOM_TAG, date);
        mHtmlBuilder.append(bottom);
    }
}
