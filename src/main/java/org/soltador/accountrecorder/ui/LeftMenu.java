/*
 * Fills a side-menu view with an account header, a grid of recent goods and a grid of saved
 * templates. init first calls refreshAccountState, then loads both lists, gives each grid its own
 * adapter and click listener, and adds a hint view to any grid whose list is empty. Tapping a
 * recent item opens AddSpendCreditActivity with the goods name and category as extras. Tapping a
 * template opens the income or spend screen chosen by its type, with every template field passed
 * as an extra. refreshAccountState can be called again on its own to update the header after the
 * login state changes.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.utils.Feedback;
import org.soltador.utils.ImageLoader;

public class LeftMenu {

    /**
     * Wires the settings button, loads both lists and sets up the grids. Each adapter keeps the
     * list it is given, so the grids show the data as it was when this ran.
     */
    public void init(final Context context, View leftView) {
        refreshAccountState(context, leftView);
        final View button = leftView.findViewById(R.id.btnSetting);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                context.startActivity(intent);
            }
        });

        GridView recentView = (GridView) leftView.findViewById(R.id.recentGridView);
        GridView templateView = (GridView) leftView.findViewById(R.id.templateGridView);
        DB db = DB.getInstance(context);
        ArrayList<Goods> goodsArrayList = db.getRecentGoods();
        ArrayList<Template> templates = db.query(Template.class);
        recentView.setAdapter(new RecentAdapter(context, goodsArrayList));
        templateView.setAdapter(new TemplateAdapter(context, templates));

        // An empty grid shows a hint instead. The TextView is inserted into the grid's parent at
        // the index right after the grid, so it sits directly below it: a grid at child index 2
        // puts the hint at 3. setEmptyView then makes the AdapterView show the hint in place of
        // the grid.
        if(goodsArrayList.size() == 0){
            TextView emptyView = new TextView(context);
            emptyView.setText("您没有常用的类别哦!");
            emptyView.setTextColor(context.getResources().getColor(R.color.window_background));
            emptyView.setTextSize(14);
            ViewGroup parent = (ViewGroup) recentView.getParent();
            parent.addView(emptyView, parent.indexOfChild(recentView) + 1);
            recentView.setEmptyView(emptyView);
        }

        if(templates.size() == 0){
            TextView emptyView = new TextView(context);
            emptyView.setText("您还没有用过模板哦!");
            emptyView.setTextColor(context.getResources().getColor(R.color.window_background));
            emptyView.setTextSize(14);
            ViewGroup parent = (ViewGroup) templateView.getParent();
            parent.addView(emptyView, parent.indexOfChild(templateView) + 1);
            templateView.setEmptyView(emptyView);
        }


        recentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The context comes from the clicked view, so this does not depend on the context
                // captured by init.
                Context context = view.getContext();
                Goods goods = (Goods) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(context, AddSpendCreditActivity.class);
                // 1 = spend
                intent.putExtra("type", 1);
                // These extra keys, "goods" and "category", are the same ones the template
                // listener uses, so both click paths fill the same fields.
                intent.putExtra("goods", goods.name);
                intent.putExtra("category", goods.category_name);
                context.startActivity(intent);

                Feedback.feedbackOnItemClick(context, "主界面－最近物品列表");
            }
        });

        templateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Context context = view.getContext();
                Template template = (Template) adapterView.getItemAtPosition(i);
                Intent intent = null;

                // 0 = income, 1 = spend
                Class<?> clazz = null;
                if (template.type == 0) {
                    clazz = AddIncomeCreditActivity.class;
                } else if (template.type == 1) {
                    clazz = AddSpendCreditActivity.class;
                }

                // Every template field goes forward, including type, so the target screen gets the
                // template's values as extras.
                intent = new Intent(context, clazz);
                intent.putExtra("price", template.price);
                intent.putExtra("type", template.type);
                intent.putExtra("goods", template.goods);
                intent.putExtra("category", template.category);
                intent.putExtra("memo", template.memo);

                context.startActivity(intent);

                Feedback.feedbackOnItemClick(context, "主界面－模板列表");

            }
        });

        // Asks for a new layout pass, since the hint views may have been added to the parents
        // above.
        leftView.requestLayout();
    }

    /**
     * The header counts as logged in only when sync is enabled, the source is non-null, the source
     * is a WDZBSyncSource and its uid is non-empty. The avatar URL is read only from that source.
     * Any other source leaves the header logged out, with the default avatar.
     */
    public void refreshAccountState(Context context, View view) {

        boolean loggedIn = false;
        String strHead = "";
        Sync sync = Sync.getInstance(context);
        ISyncSource syncSource = sync.getSyncSource();
        if (sync.isSyncEnable() && syncSource != null) {
            if (syncSource instanceof WDZBSyncSource) {
                WDZBSyncSource wdzbSyncSource = (WDZBSyncSource) syncSource;
                String uid = wdzbSyncSource.getUid();
                if (TextUtils.isEmpty(uid)) {
                    loggedIn = false;
                } else {
                    loggedIn = true;
                }
                strHead = wdzbSyncSource.getHead();
            }
        }

        // The anonymous click listener below needs a final copy of the computed flag.
        final boolean isLoggedIn = loggedIn;
        View headBg = view.findViewById(R.id.headLayout);
        headBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        final ImageView head = (ImageView) view.findViewById(R.id.head);
        // An empty avatar string falls back to the bundled contacts drawable. Otherwise
        // ImageLoader loads the URL into the ImageView.
        if (!TextUtils.isEmpty(strHead)) {
            ImageLoader.getInstance(context).load(strHead, head);
        } else {
            head.setImageResource(R.drawable.contacts);
        }

        TextView name = (TextView) view.findViewById(R.id.account);
        if (isLoggedIn) {
            // syncSource cannot be null here, because isLoggedIn is set true only inside the
            // branch that checked it.
            name.setText(syncSource.getUserName());
        } else {
            name.setText("未登录");
        }
    }

    /**
     * getItem returns the Goods at a position, and the recent-item listener casts
     * getItemAtPosition back to Goods.
     */
    private class RecentAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<Goods> mGoods;

        public RecentAdapter(Context context, ArrayList<Goods> goods) {
            mContext = context;
            mGoods = goods;
        }

        @Override
        public int getCount() {
            return mGoods.size();
        }

        @Override
        public Goods getItem(int position) {
            return mGoods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused. Inflation happens only when the grid supplies none.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.recent_item_layout, null);
            }

            TextView goodsText = (TextView) convertView.findViewById(R.id.goods);
            Goods goods = getItem(position);
            goodsText.setText(goods.name);


            return convertView;
        }
    }

    /**
     * Same pattern as RecentAdapter, but over Template objects. Each cell shows a colored title
     * and a multi-line summary.
     */
    public static class TemplateAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Template> mTemplates;
        public TemplateAdapter(Context context, ArrayList<Template> templates){
            mContext = context;
            mTemplates = templates;
        }
        @Override
        public int getCount() {
            return mTemplates.size();
        }

        @Override
        public Template getItem(int position) {
            return mTemplates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.template_grid_item_mini_layout, null);
            }

            Template template = getItem(position);
            TextView nameText = (TextView) convertView.findViewById(R.id.title);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            nameText.setText(template.name);
            String goods = template.goods;

            // 0 = income
            if (template.type == 0) {
                // A type of 0 colors the title green. Any other type value colors it red.
                nameText.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                nameText.setTextColor(mContext.getResources().getColor(R.color.red));
            }

            // An empty goods string is shown as "-".
            goods = TextUtils.isEmpty(goods)?"-":goods;
            goods = TextUtils.isEmpty(goods)?"-":goods;
            // Builds a six-line summary. The price uses %.2f, so 12.5 prints as "12.50". The other
            // fields go in as %s, so a null field prints as "null".
            String desc = String.format("价格:%.2f\n物品:%s\n分类:%s\n时间:%s\n地点:%s\n备注:%s",
                    template.price,
                    goods,
                    template.category,
                    template.date,
                    template.address,
                    template.memo);
            content.setText(desc);
            return convertView;
        }
    }
}
