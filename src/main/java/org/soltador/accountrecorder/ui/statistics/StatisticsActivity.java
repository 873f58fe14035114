/*
 * Shows a statistics screen with today's, this week's, this month's and all-time income, spend and
 * balance, plus rows that open more detailed statistics screens. onCreate registers this activity
 * as the click listener for the navigation rows, then calls init. init fills the text views from
 * Utility.doStatisticsByDate and DB.getTotalStatistics, and also attaches the listener to the week
 * and month panels. onClick turns the tapped view's id into an Intent with extras and starts it. A
 * one-time tip toast is controlled by a shared preference flag.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;
import org.soltador.accountrecorder.ui.BillsByContactsActivity;
import org.soltador.accountrecorder.ui.BillsByDateActivity;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter;
import org.soltador.utils.Feedback;

public class StatisticsActivity extends BaseActivity implements
		View.OnClickListener {
    protected boolean mIsInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.statistics_layout);

		setTitle("统计");
		setSubTitle("点击本周本月合计可以查看详细账目");
		
		final LinearLayout billsEveryMonth = (LinearLayout) findViewById(R.id.billsEveryMonth);
		// Every view registered as a listener here needs a matching case in onClick; otherwise a
		// tap falls to the default case, leaves the intent null and shows the no-data toast.
		billsEveryMonth.setOnClickListener(this);
		
		LinearLayout incomeSpendTextView = (LinearLayout) findViewById(R.id.incomeSpendTextView);
		LinearLayout goodsPricesTextView = (LinearLayout)findViewById(R.id.goodsPricesTextView);
		LinearLayout categoryPercentTextView = (LinearLayout)findViewById(R.id.categoryPercentTextView);
		LinearLayout advanceSearchTextView = (LinearLayout)findViewById(R.id.advanceSearchTextView);
		incomeSpendTextView.setOnClickListener(this);
		goodsPricesTextView.setOnClickListener(this);
		categoryPercentTextView.setOnClickListener(this);
		advanceSearchTextView.setOnClickListener(this);
		
		View lookup = findViewById(R.id.lookupTextView);
		lookup.setOnClickListener(this);
		
		// init has to run after setContentView because it finds views by id. It also registers the
		// week and month panels, so those panels respond to taps only after this call.
		init();
        
        // The flag key is the class's simple name plus a suffix and defaults to false, so the tip
        // shows on first launch; saving true straight afterwards makes later launches skip it.
        boolean isShow = Utility.getSharedPrefrenceBooleanValue(this, StatisticsActivity.class.getSimpleName() + "_showTips", false);
        if (!isShow) {
	        Toast.makeText(this, "点击本周本月合计可以查看详细账目哦！", Toast.LENGTH_LONG).show();
	        Utility.saveToSharedPrefrence(this, StatisticsActivity.class.getSimpleName() + "_showTips", true);
        }
	}
	
	/**
	 * This only delegates to super, and init is not called here. The figures filled in during
	 * onCreate are therefore not recomputed when the user returns to this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads two maps and writes formatted strings into views; nothing is kept on the activity.
	 * Each result.get(...) is unboxed to a double, so the map must contain every day, week and
	 * month key, or unboxing a null throws NullPointerException.
	 */
	public void init() {
		// 本日
		HashMap<String, Double> result = Utility.doStatisticsByDate(this);
		double dayTotal = result.get("dayTotal");
		double dayIncome = result.get("dayIncome");
		double daySpend = result.get("daySpend");
		TextView totalLeftTextView = (TextView)findViewById(R.id.totalLeftTextView);
		TextView totalRightTextView = (TextView)findViewById(R.id.totalRightTextView);
		TextView dayTotalTextView = (TextView)findViewById(R.id.dayTotalTextView);
		TextView dayTotalLeftTextView = (TextView)findViewById(R.id.dayTotalLeftTextView);
		TextView dayTotalRightTextView = (TextView)findViewById(R.id.dayTotalRightTextView);
		TextView currentDayTextView = (TextView) findViewById(R.id.txtViewCurrentDay);
		// One timestamp is taken and reused for the day label and the week and month ranges, so
		// all three describe the same instant even if this runs across midnight.
		long currentTimeStamp = System.currentTimeMillis();
		// The same month-and-day formatter, which has no year, is reused for every date label
		// below.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
		String current = dateFormat.format(new Date(currentTimeStamp));
		currentDayTextView.setText(current);

		// The balance is taken from the precomputed Total entry rather than derived here. Income
		// gets a literal plus and spend a literal minus, both shown to two decimals.
		dayTotalTextView.setText(String.format("盈余:%.2f", dayTotal));
		dayTotalLeftTextView.setText(String.format("+%.2f", dayIncome));
		dayTotalRightTextView.setText(String.format("-%.2f", daySpend));
		
		// 总览
		TextView totalBorrow = (TextView)findViewById(R.id.totalBorrowTextView);
		TextView totalReturn = (TextView)findViewById(R.id.totalReturnTextView);
		TextView totalIncomeSpendTextView = (TextView)findViewById(R.id.totalIncomeSpendTextView);
		HashMap<String, Double> sum = DB.getInstance(this).getTotalStatistics();
		
		// The all-time income and spend labels are overwritten only when the key exists; otherwise
		// the layout's own text stays.
		if(sum.containsKey("income")) {
			totalLeftTextView.setText(String.format("+%.2f", sum.get("income")));
		}
		
		if(sum.containsKey("spend")) {
			totalRightTextView.setText(String.format("-%.2f", sum.get("spend")));
		}
		Double borrowTotal = sum.get("borrow");
		Double returnTotal = sum.get("return");
		totalBorrow.setText(String.format("借入:+%.2f", borrowTotal));
		totalReturn.setText(String.format("借出:-%.2f", returnTotal));
		
		// A missing key counts as zero. Example: income 120.5, spend 80 gives
		// "+40.50"; income 80, spend 100 gives "-20.00", the sign coming from %.2f; zero gives
		// "0.00".
		double totalIncomeSpend = (sum.get("income") != null ? sum.get("income") : 0) - (sum.get("spend") != null ? sum.get("spend") : 0) ;
		// Only a strictly positive balance is shown in blue with an added plus sign; zero falls
		// into the red branch.
		if(totalIncomeSpend > 0) {
			totalIncomeSpendTextView.setTextColor(getResources().getColor(R.color.blue));
			totalIncomeSpendTextView.setText(String.format("+%.2f", Double.valueOf(totalIncomeSpend)));
		}
		else {
			totalIncomeSpendTextView.setTextColor(getResources().getColor(R.color.red));
			totalIncomeSpendTextView.setText(String.format("%.2f", Double.valueOf(totalIncomeSpend)));
		}
		
		// 本周
		double weekTotal = result.get("weekTotal");
		double weekIncome = result.get("weekIncome");
		double weekSpend = result.get("weekSpend");

		View weekLayout = findViewById(R.id.weekLayout);
		weekLayout.setOnClickListener(this);
		TextView weekTotalTextView = (TextView)findViewById(R.id.weekTotalTextView);
		TextView weekTotalLeftTextView = (TextView)findViewById(R.id.weekTotalLeftTextView);
		TextView weekTotalRightTextView = (TextView)findViewById(R.id.weekTotalRightTextView);
		TextView currentWeekTextView = (TextView) findViewById(R.id.txtViewCurrentWeek);
		// The week label runs from Utility's first day to its last day of the week that contains
		// the current timestamp.
		long startTime = Utility.getFirstDayOfWeek(currentTimeStamp);
		long endTime = Utility.getLastDayOfWeek(currentTimeStamp);
		String startTimeText = dateFormat.format(new Date(startTime));
		String endTimeText = dateFormat.format(new Date(endTime));
		currentWeekTextView.setText(String.format("%s~%s", startTimeText, endTimeText));

		weekTotalTextView.setText(String.format("盈余:%.2f", weekTotal));
		weekTotalLeftTextView.setText(String.format("+%.2f", weekIncome));
		weekTotalRightTextView.setText(String.format("-%.2f", weekSpend));

		// 本月
		double monthTotal = result.get("monthTotal");
		double monthIncome = result.get("monthIncome");
		double monthSpend = result.get("monthSpend");

		View monthLayout = findViewById(R.id.monthLayout);
		monthLayout.setOnClickListener(this);
		TextView monthTotalTextView = (TextView)findViewById(R.id.monthTotalTextView);
		TextView monthTotalLeftTextView = (TextView)findViewById(R.id.monthTotalLeftTextView);
		TextView monthTotalRightTextView = (TextView)findViewById(R.id.monthTotalRightTextView);
		TextView currentMonthTextView = (TextView) findViewById(R.id.txtViewCurrentMonth);
		// The month label works the same way, spanning the first to the last date of the current
		// month.
		long monthFristDay = Utility.getFirstDateOfMonth(currentTimeStamp);
		long monthLastDay = Utility.getLastDateOfMonth(currentTimeStamp);
		startTimeText = dateFormat.format(new Date(monthFristDay));
		endTimeText = dateFormat.format(new Date(monthLastDay));
		currentMonthTextView.setText(String.format("%s~%s", startTimeText, endTimeText));

		monthTotalTextView.setText(String.format("盈余:%.2f", monthTotal));
		monthTotalLeftTextView.setText(String.format("+%.2f", monthIncome));
		monthTotalRightTextView.setText(String.format("-%.2f", monthSpend));
	}

	@Override
	public void onClick(View v) {
		// The intent stays null only for an id with no case below, which leads to the no-data
		// toast at the end.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.billsEveryMonth:
				intent = new Intent(this, MonthBillStatisticsActivity.class);
				intent.putExtra("showType", 1);
				intent.putExtra("type", 1);
				Feedback.feedbackClick(this, "逐月收支");
				break;
			case R.id.goodsPricesTextView :
				intent = new Intent(this, GoodsStatisticsActivity.class);
				intent.putExtra("type", 1);
				break;
			case R.id.categoryPercentTextView :
				intent = new Intent(this, CategoryStatisticsActivity.class);
				Feedback.feedbackClick(this, "类别统计");
				break;
			case R.id.advanceSearchTextView :
				intent = new Intent(this, AdvanceSearchActivity.class);
				Feedback.feedbackClick(this, "高级搜索");
				break;
			case R.id.incomeSpendTextView:
				intent = new Intent(this, IncomeSpendBarChartActivity.class);
				Feedback.feedbackClick(this, "逐年统计");
				break;
			case R.id.lookupTextView:
				intent = new Intent(this, BillsByContactsActivity.class);
				Feedback.feedbackClick(this, "查看借入借出");
				break;
			case R.id.weekLayout:
				intent = new Intent(this, BillsByDateActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("title", "本周账目");
				// The week list runs from the start of the current week up to the moment of the
				// tap, not to the week's last day that the label in init shows.
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				long weekStart = Utility.getFirstDayOfWeek(calendar.getTimeInMillis());

				intent.putExtra("start", weekStart);
				intent.putExtra("end", calendar.getTimeInMillis());
				Feedback.feedbackClick(this, "本周账目");
				break;
			case R.id.monthLayout:
				intent = new Intent(this, BillsByDateActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("title", "本月账目");
				// The month bounds come from the entries Utility builds, matched on a year-month
				// key built from ints without zero padding (year Y and March give "Y-3"). If no
				// entry matches, the activity still starts, but without start and end extras.
				ArrayList<MyExpandableListAdapter.Entry> entrys = Utility.buildMonthEntrys(this, -1);
				// calendar, year and month stay in scope from the week case because all switch
				// cases share one block, but they have to be assigned again before use here.
				calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				String keyText = year + "-" + month;
				for(MyExpandableListAdapter.Entry entry : entrys) {
					if(entry.key.equals(keyText)) {
						intent.putExtra("start", entry.minTimeStamp);
						intent.putExtra("end", entry.maxTimeStamp);
						break;
					}
				}
				Feedback.feedbackClick(this, "本月账目");
				break;
			default:
				break;
		}

		if (intent != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, "没有数据可显示", Toast.LENGTH_LONG).show();
		}
	}

}
