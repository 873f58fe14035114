/*
 * Compares "year-month" strings numerically by their first two parts through
 * DateComparetor.compareParts.
 */
package org.soltador.accountrecorder;

import java.util.Comparator;

/**
 * 按先后比较"年-月"字符串(如"2014-3"), 早的在前
 */
public class DateComparetor2 implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        return DateComparetor.compareParts(lhs, rhs, 2);
    }
}
