/*
 * Shows saved templates in a grid and either hands one back to the calling screen or lets the user
 * manage them, depending on the "mode" extra read in onCreate. onResume reloads mTemplateArrayList
 * from DB on every resume, so changes made in the add screens show up when the user comes back.
 * The inner adapter reads that same shared list and picks one of two item layouts by template
 * type. A long press stores the position in mCurrentPosition before the context menu opens, and
 * the rename and delete actions read that field later, so onItemLongClick must run before them.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;

public class TemplateActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Values of the "mode" extra: select returns the tapped template's id to the caller, edit
	 * opens the template in its add screen.
	 */
	public static final int MODE_SELECT = 0;
	public static final int MODE_EDIT = 1;
	
	GridView mGridView;
	TemplateAdapter mAdapter;
	ArrayList<Template> mTemplateArrayList;
	DB mDB;
	View mBtnAdd;
	PopupMenu mPopupMenu;
	TextView mNoTemplateTextHint;
	int mMode = MODE_SELECT;
	// 1: spend, 0: income
	int mType = 1;
	/**
	 * Set by onItemLongClick and read by the context menu actions; stays -1 until the first long
	 * press.
	 */
	int mCurrentPosition = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_activity_layout);
		mGridView = (GridView) findViewById(R.id.grid);
		mDB = DB.getInstance(this);
		Intent intent = getIntent();
		mMode = intent.getIntExtra("mode", MODE_SELECT);
		mType = intent.getIntExtra("type", 1);
		mAdapter = new TemplateAdapter();
		mGridView.setAdapter(mAdapter);	
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		// A zero (transparent) cache color hint stops the grid from painting a solid color behind
		// items while it scrolls.
		mGridView.setCacheColorHint(0);
		mGridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mGridView.setFastScrollEnabled(true);		
		// With the grid registered, a long press opens the menu built in onCreateContextMenu,
		// because onItemLongClick returns false.
		registerForContextMenu(mGridView);
		mBtnAdd = findViewById(R.id.menu);
		mBtnAdd.setOnClickListener(this);
		mNoTemplateTextHint = (TextView) findViewById(R.id.noTemplateHint);
		mNoTemplateTextHint.setOnClickListener(this);
		TextView tv = (TextView) ((FrameLayout)findViewById(R.id.tips)).findViewById(R.id.helpTip);
		tv.setText(getString(R.string.templateTips));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mMode == MODE_SELECT){
			// Select mode loads only templates of the requested type, in the order the DB method
			// returns; edit mode queries by class with no type filter.
			int type = getIntent().getIntExtra("type", 1);
			mTemplateArrayList = mDB.getTemplatesByOrder(type);
		}else if(mMode == MODE_EDIT){
			mTemplateArrayList = mDB.query(Template.class);
		}
		// Only one of the grid and the empty-list hint is visible at a time.
		if(mTemplateArrayList.size() > 0){
			mGridView.setVisibility(View.VISIBLE);
			mNoTemplateTextHint.setVisibility(View.GONE);
		}else{
			mNoTemplateTextHint.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the popup on the first call and caches it in mPopupMenu, so later calls only show it
	 * again. The first show places it at offset (0, -5) from the add button.
	 */
	private void onShowMenu() {
		if (mPopupMenu == null) {
			PopupMenu menu = new PopupMenu(this, R.menu.add_template);
			menu.show(mBtnAdd, 0, -5);
			menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.menuAddIncomeTemplate) {
						Intent intent = new Intent(TemplateActivity.this,
								AddIncomeCreditActivity.class);
						 // Type 0 is income and 1 is spend, matching mType; both add screens get
						 // mode 2.
						 intent.putExtra("type", 0);
						 intent.putExtra("mode", 2);
						startActivity(intent);
					} else if (item.getItemId() == R.id.menuAddSpendTemplate) {
						Intent intent = new Intent(TemplateActivity.this,
								AddSpendCreditActivity.class);
						 intent.putExtra("type", 1);
						 intent.putExtra("mode", 2);
						startActivity(intent);
					}
					return true;
				}
			});
			mPopupMenu = menu;
		} else {
			mPopupMenu.show();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu:
			onShowMenu();
			break;

		default:
			break;
		}

	}
	
	
	/**
	 * Uses two view types so income and spend items are recycled separately. getItemViewType and
	 * getView must map types the same way, or a recycled view could carry the wrong layout.
	 */
	class TemplateAdapter extends BaseAdapter {

		@Override
		public int getCount() {			
			return mTemplateArrayList == null ? 0 : mTemplateArrayList.size();
		}

		@Override
		public Template getItem(int position) {			
			return mTemplateArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Any type other than 0 counts as spend, matching the else branch in getView.
			return mTemplateArrayList.get(position).type == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Template t = mTemplateArrayList.get(position);
			// A non-null convertView already has the right layout, because it is only reused for
			// the same view type.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(TemplateActivity.this);
				if(t.type == 0){
					convertView = inflater.inflate(R.layout.income_template_item_layout, null);
				}else{
					convertView = inflater.inflate(R.layout.spend_template_item_layout, null);
				}
				
			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView content = (TextView) convertView.findViewById(R.id.content);
			title.setText(t.name);
			String goods = t.goods;
			// An empty or null goods field is shown as "-"; the other fields are printed as
			// stored.
			if(TextUtils.isEmpty(goods)){
				goods = "-";
			}
			// Labels read price, goods, category, time, place and memo; the price is shown with
			// two decimals, for example 12.5 becomes "12.50".
			String desc = String.format("价格:%.2f\n物品:%s\n分类:%s\n时间:%s\n地点:%s\n备注:%s\n",
			 t.price,goods,t.category,t.date,t.address,t.memo);
			content.setText(desc);
			return convertView;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false lets the long press carry on to the context menu, which uses the
		// position saved here.
		mCurrentPosition = position;
		return false;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 and 1 are the cases handled in onContextItemSelected.
		menu.add(0,0,0,getString(R.string.modifyName));
		menu.add(0,1,0,getString(R.string.delete));
	}
	
	/**
	 * pos is used only to prefill the name box; the OK handler reads mCurrentPosition again. The
	 * dialog cannot be cancelled, so only its two buttons close it, and both share one listener
	 * that acts only on the positive button.
	 */
	private void onModifyName(int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(this).inflate(
		R.layout.add_template_layout, null);
		EditText tv = (EditText) view.findViewById(R.id.title);
		Template t = this.mTemplateArrayList.get(pos);
		tv.setText(t.name);
		builder.setTitle("模板名称");
		builder.setView(view);
		builder.setCancelable(false);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					 EditText tv = (EditText) view.findViewById(R.id.title);
					 String name = tv.getText().toString();
					// The name is rejected if it is empty or if db.hasTemplate reports it;
					// otherwise the in-memory template is renamed, saved by _id, and the grid
					// redrawn.
					if(!TextUtils.isEmpty(name)){
						Template t = mTemplateArrayList.get(mCurrentPosition);
						DB db = DB.getInstance(TemplateActivity.this);
						if(db.hasTemplate(name)){
							Toast.makeText(TemplateActivity.this, "名称己存在！",
									 Toast.LENGTH_SHORT).show();
						}else{
							t.name = name;
							db.update(t._id, t);
							mAdapter.notifyDataSetChanged();
						}						
					}else{
						Toast.makeText(TemplateActivity.this, "模板名称不能为空！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		builder.setPositiveButton("确定", l);
		builder.setNegativeButton("取消", l);
	
		builder.show();
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		
		case 0:
			onModifyName(mCurrentPosition);
			break;
		case 1:
			// Asks before deleting, since the message warns the deletion cannot be undone.
			AlertDialog.Builder builder = new AlertDialog.Builder(TemplateActivity.this);
			builder.setTitle("删除模板");
			builder.setMessage("删除后将不能恢复，是否继续？");
			builder.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DB db = DB.getInstance(TemplateActivity.this);
					// The id is read before the list entry is removed, and the database row goes
					// first, so a failure there leaves the list unchanged.
					db.delete(Template.class, mTemplateArrayList.get(mCurrentPosition)._id);
					mTemplateArrayList.remove(mCurrentPosition);
					// When the last template goes, the grid swaps to the empty hint, just as
					// onResume would.
					if(mTemplateArrayList.size() == 0){
						mNoTemplateTextHint.setVisibility(View.VISIBLE);
						mGridView.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					
				}
			}).show();
			break;
		default:
			return super.onContextItemSelected(item);
		
		}
		
		return true;
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In select mode the intent only carries the chosen id back through setResult with code 7;
		// an mType other than 0 or 1 makes the tap do nothing.
		if (mMode == MODE_SELECT) {
			Template t = mTemplateArrayList.get(position);
			Intent intent = null;
			if (mType == 1) {
				intent = new Intent(this, AddSpendCreditActivity.class);
			} else if (mType == 0) {
				intent = new Intent(this, AddIncomeCreditActivity.class);
			}
			if (intent == null) {
				return;
			}
			intent.putExtra("id", t._id);
			setResult(7, intent);
			finish();
		} else if (mMode == MODE_EDIT) {
			// In edit mode the matching add screen opens with the template's type and id and mode
			// 0; a type other than 0 or 1 is ignored.
			Template t = mTemplateArrayList.get(position);
			if (t.type == 0) {
				Intent intent = new Intent(this, AddIncomeCreditActivity.class);
				intent.putExtra("type", t.type);
				intent.putExtra("id", t._id);
				intent.putExtra("mode", 0);
				startActivity(intent);
			} else if (t.type == 1) {
				Intent intent = new Intent(this, AddSpendCreditActivity.class);
				intent.putExtra("type", t.type);
				intent.putExtra("id", t._id);
				intent.putExtra("mode", 0);
				startActivity(intent);
			}

		}

	}
}
