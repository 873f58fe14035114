/*
 * Adapts a list of Entry group keys and a map from each Entry to its Credit records for an
 * ExpandableListView, with one header row per group and one row per credit. A group's credits are
 * loaded from DB the first time getGroup or getChild finds its Entry missing from the map, using a
 * query chosen by mType. getGroup then posts a main-thread refresh so child counts catch up.
 * getGroupView runs calculateTotal, which leaves the group's income and spending in mAdd and mSub,
 * and then formats those fields into the header.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;

/**
 * The adapter also serves as the click listener for each header's more button and forwards the
 * click to the registered OnListMoreClickListener.
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    public static final int TYPE_DATE = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_MONTH_BY_ACCOUNT = 2;
    public static final int TYPE_CATEGORY = 3;
    /**
     * mAdd and mSub are scratch results from the latest calculateTotal call. They are only valid
     * for the group whose header is being bound right after that call.
     */
    double mAdd = 0.0;
    double mSub = 0.0;
    /**
     * Entry does not override equals or hashCode, so lookups match by identity. Only the same
     * Entry objects held in mKeyEntrys will find their lists.
     */
    HashMap<Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>>();
    private Context mContext;
    /**
     * Group order comes from this list, and groupPosition indexes into it directly.
     */
    ArrayList<Entry> mKeyEntrys;
    /**
     * Bound to the main looper, so the posted refresh runs on the UI thread.
     */
    Handler mHandler;
    OnListMoreClickListener mListMoreClickListener = null;
    /**
     * Passed to Utility.getWeekString together with date keys in TYPE_DATE mode.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-M-d");

    /**
     * Chooses how missing groups are loaded (date key, time range, or time range plus account) and
     * whether rows show dates.
     */
    private int mType = 0;
    private boolean mSubOneMonth = false;

    /**
     * Used only by TYPE_MONTH_BY_ACCOUNT queries; set it before the list first asks for groups.
     */
    protected long mAccountId = 0;

    /**
     * The map is used as given and filled in place as groups load lazily, so the caller's map
     * receives the loaded lists.
     */
    public MyExpandableListAdapter(Context context, ArrayList<Entry> dateList,
            HashMap<Entry, ArrayList<Credit>> map) {
        this.mContext = context;
        this.mKeyEntrys = dateList;
        this.mCreditHashMap = map;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Linear scan for the Entry whose key string equals key. It returns null when none matches. If
     * several entries share a key, HashMap iteration order decides which one is returned.
     */
    public static Entry findEntry(String key, HashMap<Entry, ArrayList<Credit>> map) {
        Iterator<Entry> iter = map.keySet().iterator();
        Entry entry = null;
        while (iter.hasNext()) {
            entry = iter.next();
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setShowSubOneMonth() {
        this.mSubOneMonth = true;
    }

    public void setOnListMoreOnClickListener(OnListMoreClickListener listener) {
        mListMoreClickListener = listener;
    }

    /**
     * Swaps both references but does not call notifyDataSetChanged; that is left to the caller.
     */
    public void setData(ArrayList<Entry> dateList, HashMap<Entry, ArrayList<Credit>> map) {
        this.mKeyEntrys = dateList;
        this.mCreditHashMap = map;
    }

    /**
     * Always queries credits whose timestamps fall between the entry's minTimeStamp and
     * maxTimeStamp.
     */
    private ArrayList<Credit> getCreditsForMonth(DB db, Entry entry) {
        ArrayList<Credit> list = null;
        int lastIndex = -1;
        if (lastIndex == -1) {
            list = db.getCreditsByTimeStamp(entry.minTimeStamp, entry.maxTimeStamp);
        }
        return list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Entry entry = mKeyEntrys.get(groupPosition); // key
        // Loads on demand with the same per-type queries as getGroup, but without posting a
        // refresh.
        if (!mCreditHashMap.containsKey(entry)) {
            DB db = DB.getInstance(mContext);
            ArrayList<Credit> list = null;
            if (mType == TYPE_DATE) {
                list = db.getCreditsByDate(entry.key);
            } else if (mType == TYPE_MONTH) {
                list = getCreditsForMonth(db, entry);
            } else if (mType == TYPE_MONTH_BY_ACCOUNT) {
                list = db.getCreditsByMonthAndAccount(mAccountId, entry.minTimeStamp,
                        entry.maxTimeStamp);
            }

            // For TYPE_CATEGORY no branch runs, so null is stored. The group then counts as
            // loaded, and getChildrenCount reports 0 for it.
            mCreditHashMap.put(entry, list);
        }
        return mCreditHashMap.get(entry).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Reads only the map and never loads, so a group reports 0 children until getGroup or getChild
     * has cached its list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Entry entry = mKeyEntrys.get(groupPosition); // key
        ArrayList<Credit> list = mCreditHashMap.get(entry);
        return list == null ? 0 : list.size();
    }

    /**
     * Builds a plain row 50 pixels high with a 36-pixel left inset.
     */
    public TextView getGenericView() {
        // Layout parameters for the ExpandableListView

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);

        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // Set the text starting position
        textView.setPadding(36, 0, 0, 0);
        // A single-argument setTextSize is in sp, so this text scales with the user's font
        // setting.
        textView.setTextSize(16);
        return textView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // The inflate and recycle branches bind the same fields. A change to one branch must be
        // mirrored in the other.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.child_item_layout, null);
            ImageView image = (ImageView) v.findViewById(R.id.image);
            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }

            ImageView childItemImage = (ImageView) v.findViewById(R.id.childItemImage);
            TextView leftTextView = (TextView) v.findViewById(R.id.childItemTextViewLeft);
            TextView righTextView = (TextView) v.findViewById(R.id.childItemTextViewRight);
            TextView memoTextView = (TextView) v.findViewById(R.id.childItemMemo);
            // Fetching through getChild makes sure the group's list is loaded before the row is
            // bound.
            Credit credit = (Credit) getChild(groupPosition, childPosition);

            if (TextUtils.isEmpty(credit.memo)) {
                memoTextView.setVisibility(View.GONE);
            } else {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(credit.memo);
            }
            // types 0 and 3 count as income, everything else as spending
            if (credit.type == 0 || credit.type == 3) {
                leftTextView.setText(credit.category);
                righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                righTextView.setText("+" + String.valueOf(credit.price));
            } else {
                // Only type 2 spending rows show the extra icon. Spending rows with no goods text
                // fall back to the category.
                if (credit.type == 2) {
                    childItemImage.setVisibility(View.VISIBLE);
                } else {
                    childItemImage.setVisibility(View.INVISIBLE);
                }
                if (TextUtils.isEmpty(credit.goods)) {
                    leftTextView.setText(credit.category);
                } else {
                    leftTextView.setText(credit.goods);
                }
                righTextView.setTextColor(mContext.getResources().getColor(R.color.red));
                righTextView.setText("-" + String.valueOf(credit.price));
            }

            TextView dateTextView = (TextView) v.findViewById(R.id.dateTextView);

            // Month groups span many days, so each row shows its own date. Date groups hide it
            // because the header already names the day.
            if(mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT){
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(credit.date);
            }else {
                dateTextView.setVisibility(View.GONE);
            }

            // The credit is stored as the row's tag, so click handlers can read it back from the
            // view.
            v.setTag(credit);
            convertView = v;
        } else {
            ImageView childItemImage = (ImageView) convertView.findViewById(R.id.childItemImage);
            TextView leftTextView = (TextView) convertView
                    .findViewById(R.id.childItemTextViewLeft);
            TextView righTextView = (TextView) convertView
                    .findViewById(R.id.childItemTextViewRight);
            TextView memoTextView = (TextView) convertView.findViewById(R.id.childItemMemo);
            Credit credit = (Credit) getChild(groupPosition, childPosition);

            if (TextUtils.isEmpty(credit.memo)) {
                memoTextView.setVisibility(View.GONE);
            } else {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(credit.memo);
            }
            if (credit.type == 0 || credit.type == 3) {
                // A recycled row may still show the icon from an earlier type 2 credit, so income
                // rows hide it here. The fresh branch relies on the layout's default instead.
                childItemImage.setVisibility(View.INVISIBLE);
                leftTextView.setText(credit.category);
                righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                righTextView.setText("+" + String.valueOf(credit.price));
            } else {
                if (credit.type == 2) {
                    childItemImage.setVisibility(View.VISIBLE);
                } else {
                    childItemImage.setVisibility(View.INVISIBLE);
                }
                if (TextUtils.isEmpty(credit.goods)) {
                    leftTextView.setText(credit.category);
                } else {
                    leftTextView.setText(credit.goods);
                }
                righTextView.setTextColor(mContext.getResources().getColor(R.color.red));
                righTextView.setText("-" + String.valueOf(credit.price));
            }

            TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

            if(mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT){
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(credit.date);
            }else {
                dateTextView.setVisibility(View.GONE);
            }

            // The tag is replaced, so a recycled row never keeps the previous credit.
            convertView.setTag(credit);
        }

        return convertView;
    }

    /**
     * Returns the Entry at the position and, as a side effect, loads its credits if the map lacks
     * them.
     */
    @Override
    public Entry getGroup(int groupPosition) {
        Entry entry = mKeyEntrys.get(groupPosition);
        // For example, on first display of group 3, the map has no list yet. The query runs here,
        // and the refresh below lets getChildrenCount report the real size.
        if (!mCreditHashMap.containsKey(entry)) {
            DB db = DB.getInstance(mContext);
            ArrayList<Credit> list = null;
            if (mType == TYPE_DATE) {
                list = db.getCreditsByDate(entry.key);
            } else if (mType == TYPE_MONTH) {
                list = getCreditsForMonth(db, entry);
            } else if (mType == TYPE_MONTH_BY_ACCOUNT) {
                list = db.getCreditsByMonthAndAccount(mAccountId, entry.minTimeStamp,
                        entry.maxTimeStamp);
            }
            // The loop over the types is the same as in getChild. TYPE_CATEGORY stores null here
            // too.
            mCreditHashMap.put(entry, list);
            // refresh once the freshly loaded group data is in place
            mHandler.removeCallbacks(mRunnable);
            // Removing any pending runnable first means several groups loaded in one layout pass
            // produce a single notifyDataSetChanged. The zero delay still defers it until the
            // current pass has finished.
            mHandler.postDelayed(mRunnable, 0);
        }
        return entry;
    }

    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    @Override
    public int getGroupCount() {

        return mKeyEntrys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 1;
    }

    /**
     * The inflate and recycle branches compute the same header text and totals.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.group_item_layout, null);
            TextView leftTextView = (TextView) v.findViewById(R.id.groupItemTextViewLeft);
            TextView righTextView = (TextView) v.findViewById(R.id.groupItemTextViewRight);
            TextView righTextView2 = (TextView) v.findViewById(R.id.groupItemTextViewRight2);
            TextView middleTextView = (TextView) v.findViewById(R.id.groupItemTextViewMiddle);
            View btnMore = v.findViewById(R.id.btnMore);
            // The tag stores the current position because recycled headers move between groups;
            // onClick reads it back.
            if (mListMoreClickListener != null) {
                btnMore.setVisibility(View.VISIBLE);
                btnMore.setOnClickListener(this);
                btnMore.setTag(groupPosition);
            }

            // Calling getGroup here triggers the lazy load and refresh for groups being shown for
            // the first time.
            Entry entry = getGroup(groupPosition);
            String leftText = entry.display;
            // In month modes the key is assigned briefly, but display replaces it below. The
            // bottom line shows the entry's time range only when showSub is set.
            if(mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT) {
                leftText = mKeyEntrys.get(groupPosition).key;
                if (!entry.showSub) {
                    TextView leftBottom = (TextView) v
                            .findViewById(R.id.groupItemTextViewLeftBottom);
                    leftBottom.setVisibility(View.GONE);
                } else {
                    TextView leftBottom = (TextView) v
                            .findViewById(R.id.groupItemTextViewLeftBottom);
                    leftBottom.setVisibility(View.VISIBLE);
                    String subStr = Utility.buildDateInterval(entry.minTimeStamp, entry.maxTimeStamp);
                    leftBottom.setText(subStr);
                }
            }

            // This must run before mAdd and mSub are formatted below, because it writes them for
            // this entry.
            double value = calculateTotal(entry);

            // In TYPE_DATE mode, the first seven groups may be relabelled from their key through
            // Utility.getWeekString. An empty result keeps the display text.
            if (mType == TYPE_DATE && groupPosition < 7) {
                String dateStr = mKeyEntrys.get(groupPosition).key;
                dateStr = Utility.getWeekString(mDateFormat, dateStr);
                if (!TextUtils.isEmpty(dateStr)) {
                    leftText = dateStr;
                }
            } else if(mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT){
                leftText = getGroup(groupPosition).display;
            }

            leftTextView.setText(leftText);

            // For example, income of 100 and spending of 30 give "70.00", "+100.00" and "-30.00".
            // mSub is already negative, so no minus is prepended.
            String sum_str = String.format("%.2f", value);
            String add_str = String.format("+%.2f", mAdd);
            String sub_str = String.format("%.2f", mSub);
            middleTextView.setText(sum_str);
            righTextView.setTextSize(14);
            righTextView.setText(add_str);
            righTextView2.setTextSize(14);
            righTextView2.setText(sub_str);

            righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
            righTextView2.setTextColor(mContext.getResources().getColor(R.color.red));

            // A zero balance counts as non-negative and is coloured green.
            if (value >= 0) {
                middleTextView.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                middleTextView.setTextColor(mContext.getResources().getColor(R.color.red));
            }

            // Unlike child rows, headers carry no data tag.
            v.setTag(null);
            convertView = v;
        } else {
            TextView leftTextView = (TextView) convertView
                    .findViewById(R.id.groupItemTextViewLeft);
            TextView righTextView = (TextView) convertView
                    .findViewById(R.id.groupItemTextViewRight);
            TextView righTextView2 = (TextView) convertView
                    .findViewById(R.id.groupItemTextViewRight2);
            TextView middleTextView = (TextView) convertView
                    .findViewById(R.id.groupItemTextViewMiddle);
            View btnMore = convertView.findViewById(R.id.btnMore);
            if (mListMoreClickListener != null) {
                btnMore.setVisibility(View.VISIBLE);
                btnMore.setOnClickListener(this);
                btnMore.setTag(groupPosition);
            }

            Entry entry = getGroup(groupPosition);
            String leftText = entry.display;
            if (mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT) {
                leftText = entry.display;
                if (!entry.showSub) {
                    TextView leftBottom = (TextView) convertView
                            .findViewById(R.id.groupItemTextViewLeftBottom);
                    leftBottom.setVisibility(View.GONE);
                } else {
                    TextView leftBottom = (TextView) convertView
                            .findViewById(R.id.groupItemTextViewLeftBottom);
                    leftBottom.setVisibility(View.VISIBLE);
                    String subStr = Utility.buildDateInterval(entry.minTimeStamp, entry.maxTimeStamp);

                    leftBottom.setText(subStr);
                }
            }

            double value = calculateTotal(entry);

            if (mType == TYPE_DATE && groupPosition < 7) {
                String dateStr = mKeyEntrys.get(groupPosition).key;
                dateStr = Utility.getWeekString(mDateFormat, dateStr);
                if (!TextUtils.isEmpty(dateStr)) {
                    leftText = dateStr;
                }
            } else if (mType == TYPE_MONTH || mType == TYPE_MONTH_BY_ACCOUNT) {
                // getGroup returns the same entry again here, already loaded, so it does not post
                // another refresh.
                leftText = getGroup(groupPosition).display;
            }

            leftTextView.setText(leftText);

            String sum_str = String.format("%.2f", value);
            middleTextView.setText(sum_str);

            convertView.setTag(null);

            String add_str = String.format("+%.2f", mAdd);
            String sub_str = String.format("%.2f", mSub);
            righTextView.setTextSize(14);
            righTextView.setText(add_str);
            righTextView2.setTextSize(14);
            righTextView2.setText(sub_str);

            righTextView.setTextColor(mContext.getResources().getColor(R.color.green));
            righTextView2.setTextColor(mContext.getResources().getColor(R.color.red));

            if (value >= 0) {
                middleTextView.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                middleTextView.setTextColor(mContext.getResources().getColor(R.color.red));
            }
        }

        return convertView;
    }

    /**
     * Sums a group's credits, treating types 0 and 3 as income and all other types as spending. It
     * returns the net value and writes the income total to mAdd and the negated spending total to
     * mSub.
     */
    private double calculateTotal(Entry entry) {
        ArrayList<Credit> list = mCreditHashMap.get(entry);
        double value = 0;
        // A group with no loaded list reads as zero and clears the previous group's totals.
        if (list == null) {
            value = 0;
            mAdd = 0;
            mSub = 0;
        } else {
            double add = 0, sub = 0;
            for (Credit item : list) {
                if (item.type == 0 || item.type == 3) {
                    value += item.price;
                    add += item.price;
                } else {
                    value -= item.price;
                    // sub accumulates downward, so spending of 30 leaves it at -30.
                    sub -= item.price;
                }
            }
            mAdd = add;
            mSub = sub;
        }

        return value;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (mListMoreClickListener != null) {
            // The tag is the Integer position set while binding the header, unboxed here.
            int groupPosition = (Integer) v.getTag();
            mListMoreClickListener.onClick(v, groupPosition);
        }
    }

    /**
     * Receives the header's more button and the position of the group it belongs to.
     */
    public static interface OnListMoreClickListener {
        void onClick(View v, int groupPosition);
    }

    /**
     * One group key. key is used by date queries and findEntry, and minTimeStamp to maxTimeStamp
     * bound month queries and the interval label.
     */
    public static class Entry {

        public static final int ENTRY_DATE = 0;
        public static final int ENTRY_MONTH = 1;
        public static final int ENTRY_OTHER = 2;

        public int type;
        public long minTimeStamp;
        public long maxTimeStamp;
        public String display;
        public String key;
        public int ac_type = -1;
        /**
         * When true, month headers show the interval from minTimeStamp to maxTimeStamp on their
         * bottom line.
         */
        public boolean showSub = false;
        public boolean isCompat = false;
    }

}
