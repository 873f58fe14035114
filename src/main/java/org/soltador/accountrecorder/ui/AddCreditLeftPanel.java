/*
 * Runs the left sliding panel of an add-credit screen. Tapping a category swaps the category grid
 * for that category's goods, and picking a goods item fills the goods and category fields and
 * closes the menu. init loads every category and its goods from DB into mGoodsMap up front, so
 * later taps read that map instead of querying again; the grid click handlers exist only once init
 * has run. refreshAccountState shows the sync user's head image and name and routes a head tap to
 * profile or login; it runs at construction and on each menu open. mCurrentCateogry is shared by
 * the click handlers and CategoryAdapter, which outlines the matching category.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.accountrecorder.widget.SlidingMenu;
import org.soltador.utils.Feedback;
import org.soltador.utils.ImageLoader;

public class AddCreditLeftPanel {

	BaseAddCreditActivity mActivity;
	SlidingMenu mSlidingMenu;
	GridView mCategoryGridView;
	GridView mGoodsGridView;
	TextView mCategoryEdit;
	EditText mGoodsEdit;
	/**
	 * Keyed by category name, so two categories with the same name leave only the goods list put
	 * last.
	 */
	HashMap<String, ArrayList<Goods>> mGoodsMap; // 商品类别:商品
	/**
	 * The category whose goods grid was opened most recently; copied into mCategoryEdit when goods
	 * are picked and compared by CategoryAdapter to choose the outlined cell.
	 */
	String mCurrentCateogry = "";
	protected View mBackButton;

	public AddCreditLeftPanel(BaseAddCreditActivity activity, SlidingMenu slidingMenu, GridView categoryGridView, GridView goodsGridView,
			TextView categoryEdit, EditText goodsEdit, String currentCategory) {
		mActivity = activity;
		mSlidingMenu = slidingMenu;
		mCategoryGridView = categoryGridView;
		mGoodsGridView = goodsGridView;
		mCategoryEdit = categoryEdit;
		mGoodsEdit = goodsEdit;
		mCurrentCateogry = currentCategory;
		// The layout may lack a back view, hence the null check before wiring it.
		mBackButton = mSlidingMenu.findViewById(R.id.back);

		if (mBackButton != null) {
			// Back leaves the goods grid, shows the category grid again and restores the plain
			// title.
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCategoryGridView.setVisibility(View.VISIBLE);
					mGoodsGridView.setVisibility(View.INVISIBLE);
					mBackButton.setVisibility(View.GONE);
					TextView categoryTitle = (TextView) mSlidingMenu.findViewById(R.id.categoryTitle);
					categoryTitle.setText("类别");
				}
			});
		}

		mSlidingMenu.setOnSlidingMenuListener(new SlidingMenu.IOnSlidingMenuState() {
			@Override
			public void onOpened() {
				// Refreshing on open picks up a login or logout made since the panel was built.
				refreshAccountState(mActivity, mSlidingMenu.getLeftView());
				Feedback.feedbackOpen(mActivity, "支出一笔快捷面板");
			}

			@Override
			public void onClosed() {

			}
		});
		refreshAccountState(activity, mSlidingMenu.getLeftView());
	}

	/**
	 * isLogin becomes true only when sync is enabled, the source is a WDZBSyncSource and its uid
	 * is non-empty; the head URL is read from that source even when the uid is empty.
	 */
	public void refreshAccountState(final Context context, View root) {
		boolean isLogin = false;
		String strHead = "";
		Sync sync = Sync.getInstance(context);
		ISyncSource syncSource = sync.getSyncSource();
		if (sync.isSyncEnable()) {
			if (syncSource != null && syncSource instanceof WDZBSyncSource) {
				WDZBSyncSource wdzbSyncSource = (WDZBSyncSource) syncSource;
				String uid = wdzbSyncSource.getUid();
				if (TextUtils.isEmpty(uid)) {
					isLogin = false;
				} else {
					isLogin = true;
				}
				strHead = wdzbSyncSource.getHead();
			}
		}
		// Captured as a final copy for the click listener, so the tap target is fixed at this call
		// and follows later login changes only after this method runs again.
		final boolean loggedIn = isLogin;
		View headLayout = root.findViewById(R.id.headLayout);
		headLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loggedIn) {
					Intent intent = new Intent(context, ProfileActivity.class);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
			}
		});
		ImageView head = (ImageView) root.findViewById(R.id.head);
		// An empty head URL falls back to the bundled contacts drawable.
		if (!TextUtils.isEmpty(strHead)) {
			ImageLoader.getInstance(context).load(strHead, head);
		} else {
			head.setImageResource(R.drawable.contacts);
		}
		TextView account = (TextView) root.findViewById(R.id.account);
		// syncSource is non-null here, because isLogin is set true only inside the branch that
		// checked it.
		if (isLogin) {
			account.setText(syncSource.getUserName());
		} else {
			account.setText("未登录");
		}
	}

	public void init(int type) {
		DB db = DB.getInstance(mActivity);
		// Type 2 is mapped to 1, so init(2) loads the same categories as init(1); any other value
		// is passed through unchanged.
		ArrayList<GoodsCategory> goodsCategories = db.getGoodsCategoriesByOrder(type == 2 ? 1 : type);
		// Rebuilt on every init, with one goods query per category.
		mGoodsMap = new HashMap<String, ArrayList<Goods>>();
		for (GoodsCategory goodsCategory : goodsCategories) {
			ArrayList<Goods> goods = db.getGoodsByCategoryAndOrder(goodsCategory._id);
			mGoodsMap.put(goodsCategory.name, goods);
		}

		CategoryAdapter categoryAdapter = new CategoryAdapter(mActivity, goodsCategories);
		mCategoryGridView.setAdapter(categoryAdapter);
		mCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoodsCategory goodsCategory = (GoodsCategory) parent.getItemAtPosition(position);
				String category = goodsCategory.name;
				ArrayList<Goods> goods = mGoodsMap.get(category);
				// A category with no map entry leaves both grids as they are, though the feedback
				// event is still logged.
				if (goods != null) {
					GoodsAdapter goodsAdapter = new GoodsAdapter(mActivity, goods);
					mGoodsGridView.setAdapter(goodsAdapter);

					mCategoryGridView.setVisibility(View.INVISIBLE);
					mGoodsGridView.setVisibility(View.VISIBLE);
					// Set before the title update so the later goods tap and the category outline
					// use this name.
					mCurrentCateogry = category;
					mBackButton.setVisibility(View.VISIBLE);

					TextView categoryTitle = (TextView) mSlidingMenu.findViewById(R.id.categoryTitle);
					categoryTitle.setText("类别-" + category);
				}
				Feedback.feedbackOnItemClick(mActivity, "支出一笔－类别列表");
			}
		});

		mGoodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Goods goods = (Goods) parent.getItemAtPosition(position);
				mGoodsEdit.setText(goods.name);
				// The category text comes from mCurrentCateogry rather than from the goods row, so
				// it is the category opened last.
				mCategoryEdit.setText(mCurrentCateogry);
				mGoodsGridView.setVisibility(View.INVISIBLE);
				mCategoryGridView.setVisibility(View.VISIBLE);

				// Redrawing the category grid moves the blue outline to the category just chosen.
				BaseAdapter baseAdapter = (BaseAdapter) mCategoryGridView.getAdapter();
				baseAdapter.notifyDataSetChanged();

				mSlidingMenu.close();

				mBackButton.setVisibility(View.GONE);
				TextView categoryTitle = (TextView) mSlidingMenu.findViewById(R.id.categoryTitle);
				categoryTitle.setText("类别");
				mCategoryGridView.requestLayout();
				Feedback.feedbackOnItemClick(mActivity, "支出一笔－物品列表");
			}
		});

		// Templates are filtered to type 1 whatever type init was given.
		ArrayList<Template> templates = db.query(Template.class, null, "type=?", new String[] { String.valueOf(1) }, null);
		GridView templateGridView = (GridView) mSlidingMenu.findViewById(R.id.templateGridView);
		LeftMenu.TemplateAdapter templateAdapter = new LeftMenu.TemplateAdapter(mActivity, templates);
		templateGridView.setAdapter(templateAdapter);
		templateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the spend screen is filled from a template, through a Bundle with price,
				// goods, category and memo keys; on any other activity the tap only logs feedback.
				if (mActivity instanceof AddSpendCreditActivity) {
					Bundle data = new Bundle();
					Template template = (Template) parent.getItemAtPosition(position);
					data.putDouble("price", template.price);
					data.putString("goods", template.goods);
					data.putString("category", template.category);
					data.putString("memo", template.memo);
					((AddSpendCreditActivity) mActivity).initFromBundle(data);
					mSlidingMenu.close();
				}
				Feedback.feedbackOnItemClick(mActivity, "支出一笔－模板列表");
			}
		});

	}

	/**
	 * Shows category names in recent_item_layout cells, inflated from mActivity, and outlines the
	 * one matching mCurrentCateogry.
	 */
	private class CategoryAdapter extends BaseAdapter {

		public CategoryAdapter(Context context, ArrayList<GoodsCategory> goodsCategories) {
			mGoodsCategories = goodsCategories;
		}

		ArrayList<GoodsCategory> mGoodsCategories;

		@Override
		public int getCount() {
			return mGoodsCategories.size();
		}

		@Override
		public GoodsCategory getItem(int position) {
			return mGoodsCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are always 0; the click handlers fetch items with getItemAtPosition, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.recent_item_layout, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.goods);
			GoodsCategory goodsCategory = getItem(position);
			textView.setText(goodsCategory.name);
			// Cells are recycled, so the else branch that clears the background is needed; without
			// it a reused cell would keep an old outline.
			if (goodsCategory.name.equals(mCurrentCateogry)) {
				convertView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.blue_border));
			} else {
				convertView.setBackgroundDrawable(null);
			}
			return convertView;
		}
	}

	/**
	 * Shows goods names for one category, using the same cell layout as the category grid.
	 */
	private class GoodsAdapter extends BaseAdapter {

		ArrayList<Goods> mGoods;

		public GoodsAdapter(Context context, ArrayList<Goods> goods) {
			mGoods = goods;
		}

		/**
		 * Swaps the backing list without calling notifyDataSetChanged; the grid redraws only when
		 * the caller asks.
		 */
		public void setGoods(ArrayList<Goods> goods) {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.recent_item_layout, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.goods);
			Goods goods = getItem(position);
			textView.setText(goods.name);
			return convertView;
		}

	}

	/**
	 * Shows account names in the same recent_item_layout cells.
	 */
	private class AccountAdapter extends BaseAdapter {

		public AccountAdapter(ArrayList<Account> accounts) {
			mAccounts = accounts;
		}

		public ArrayList<Account> mAccounts;

		@Override
		public int getCount() {
			return mAccounts.size();
		}

		@Override
		public Account getItem(int position) {
			return mAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.recent_item_layout, null);
			}

			Account account = getItem(position);
			TextView textView = (TextView) convertView.findViewById(R.id.goods);
			textView.setText(account.name);
			return convertView;
		}

	}
}
