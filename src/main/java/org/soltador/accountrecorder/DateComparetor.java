/*
 * Comparator for "year-month-day" strings that compares each dash-separated part as a number, so
 * unpadded parts order correctly; DateComparetor2 reuses compareParts for "year-month".
 */
package org.soltador.accountrecorder;

import java.util.Comparator;

/**
 * 按日期先后比较"年-月-日"字符串(如"2014-3-5"), 早的在前.
 * 月日不补零, 所以按数字而不是按文本比较.
 */
public class DateComparetor implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        return compareParts(lhs, rhs, 3);
    }

    /**
     * 逐段(年, 月, 日...)按数字比较前count段
     */
    static int compareParts(String lhs, String rhs, int count) {
        String[] a = lhs.split("-");
        String[] b = rhs.split("-");
        for (int i = 0; i < count; i++) {
            // A missing part counts as 0, so "x-y" equals "x-y-0". A non-numeric part throws
            // NumberFormatException. Example: months 9 and 10 compare as 9 < 10 here, although as
            // text "10" < "9".
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
