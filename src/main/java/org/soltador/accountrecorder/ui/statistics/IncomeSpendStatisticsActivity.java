/*
 * Declares a statistics class that has no fields or methods.
 */
package org.soltador.accountrecorder.ui.statistics;

public class IncomeSpendStatisticsActivity {
}
