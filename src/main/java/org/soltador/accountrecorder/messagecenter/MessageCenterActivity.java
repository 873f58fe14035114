/*
 * Hosts a two-tab message center in which a horizontal pager holds a news list and a
 * system-notification list. Each list is a fragment that loads its data when its page is built or
 * selected. Tab headers snap the pager, and each selection moves the indicator image under the
 * current tab. The context menu's delete and the options menu's clear both go to whichever
 * fragment is current, and MessageAdapter binds Message rows from a cursor into list items.
 */
package org.soltador.accountrecorder.messagecenter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.ui.BaseActivity;
import org.soltador.accountrecorder.widget.HScrollViewGroup;
import org.soltador.accountrecorder.widget.TabFragment;
import org.soltador.utils.ImageLoader;

public class MessageCenterActivity extends BaseActivity {
	MessageFragmentAdapter mAdapter;
	HScrollViewGroup mViewPager;
	private ImageView mScroll1;
	private ImageView mScroll2;
	View mCustomView;
	private int mActionBarOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center_layout);
		mCustomView = this.findViewById(R.id.customTab);
		mScroll1 = (ImageView) mCustomView.findViewById(R.id.scroll_1);
		mScroll2 = (ImageView) mCustomView.findViewById(R.id.scroll_2);
		// Only two pages exist, so the third tab header is hidden.
		mCustomView.findViewById(R.id.tab3).setVisibility(View.GONE);
		// mViewPager is assigned further down; these listeners only read it on click, after
		// onCreate has finished.
		mCustomView.findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.snapToScreen(0);
			}
		});
		mCustomView.findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.snapToScreen(1);
			}
		});

		((TextView)mCustomView.findViewById(R.id.tab_text_1)).setText("消息");
		((TextView)mCustomView.findViewById(R.id.tab_text_2)).setText("系统");
		setTitle("消息中心");
		mViewPager = (HScrollViewGroup) findViewById(R.id.viewPager);
		mAdapter = new MessageFragmentAdapter();
		mViewPager.setAdapter(mAdapter);
		// The adapter also listens for page changes, so it can reload the selected fragment and
		// move the indicator.
		mViewPager.setOnItemSelectedListener(mAdapter); 
		// The pager starts on page 0, so the indicator starts under the first tab.
		setCurrentScroll(0);
		
	}

	protected void onResume() {
        super.onResume();  
    }  
  
    protected void onPause() {
        super.onPause();  
    }  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows only the indicator for the selected index, 0 or 1; any other index hides both, and
	 * missing views make it a no-op.
	 */
	private void setCurrentScroll(int selection) {
		if (mScroll1 == null || mScroll2 == null) {
			return;
		}
		mScroll1.setVisibility(selection == 0 ? View.VISIBLE : View.INVISIBLE);
		mScroll2.setVisibility(selection == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 0, "delete"; onContextItemSelected passes every chosen item to the current
		// fragment without checking its id.
		menu.add(0, 0, 0, "删除");
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = mViewPager.getCurrentItem();
		mAdapter.getFragment(pos).onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 is the "clear" item added in onCreateOptionsMenu, and it calls removeAll on the
		// current page's fragment.
		if(item.getItemId() == 0) {
			int pos = mViewPager.getCurrentItem();
			BaseMessageFragment fragment = (BaseMessageFragment) mAdapter.getFragment(pos);
			fragment.removeAll();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "清空");
		return super.onCreateOptionsMenu(menu);
	}


	class MessageFragmentAdapter extends HScrollViewGroup.HScrollViewAdapter implements HScrollViewGroup.OnItemSelectedListener {
		ArrayList<TabFragment> mFragments;
 		/**
 		 * Insertion order fixes the indices: 0 is news and 1 is system, matching tab1/tab2 and
 		 * setCurrentScroll.
 		 */
 		public MessageFragmentAdapter() {
			super();
			mFragments = new ArrayList<TabFragment>();
			mFragments.add(new MessageNewsFragment(MessageCenterActivity.this));
			mFragments.add(new SystemNotificationFragment(MessageCenterActivity.this));
			setItemTotal(2);
		}

		/**
		 * Builds the fragment's view before loading data into it; onSelected loads again each time
		 * the page is selected.
		 */
		@Override
		public View instantiateItem(int index) {
			TabFragment fragment = mFragments.get(index);
			View v = fragment.getView(null);
			fragment.onLoadData();
			return v;
		}

		public TabFragment getFragment(int index) {
			return mFragments.get(index);
		}

		@Override
		public void onSelected(int selectedIndex) {
			TabFragment fragment = getFragment(selectedIndex);
			fragment.onLoadData();
			setCurrentScroll(selectedIndex);
		}
	}
	
	public static class MessageAdapter extends CursorAdapter {
		protected ImageLoader mImageLoader;
		public MessageAdapter(Context mContext, Cursor c) {
			// The true flag makes the adapter requery its cursor when the underlying data changes.
			super(mContext, c, true);
			mImageLoader = ImageLoader.getInstance(mContext);
		}

		/**
		 * Moves the shared cursor to the position and maps that row onto a Message through
		 * Entity.createFromCursor; a mapping failure returns null.
		 */
		public Message getItem(int position) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			Message message = null;
			try {
				message = (Message) Message.createFromCursor(cursor, Message.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return message;
		}
		
		@Override
		public View newView(Context mContext, Cursor cursor, ViewGroup viewGroup) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			return inflater.inflate(R.layout.message_item_layout, null);
		}
		
		@Override
		public void bindView(View view, Context mContext, Cursor cursor) {
			TextView titleView = (TextView) view.findViewById(R.id.title);
			TextView summaryView = (TextView) view.findViewById(R.id.summary);
			TextView dateView = (TextView) view.findViewById(R.id.date);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
			summaryView.setText(cursor.getString(cursor.getColumnIndex("summary")));
			long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			try {
				// Treats the timestamp as epoch milliseconds shown as year-month-day hour:minute
				// in the default time zone; a formatting error leaves the recycled view's previous
				// text in place.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String timeStampStr = format.format(new Date(timeStamp));
				dateView.setText(timeStampStr);
			} catch (Exception e) {
			}
			String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
			if(!TextUtils.isEmpty(imageUrl) && mImageLoader != null) {
				if(imageUrl.startsWith("local://")) {
					imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_min));
					imageView.setVisibility(View.VISIBLE);
				} else {
					if(TextUtils.isEmpty(imageUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						imageView.setVisibility(View.VISIBLE);
						mImageLoader.load(imageUrl, imageView);
					}
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

			// Only read == 1 counts as read, giving normal weight; every other value is drawn
			// bold, with the same color either way.
			boolean isReaded = cursor.getInt(cursor.getColumnIndex("read")) == 1;

			TextPaint tp = titleView.getPaint(); 
			if(isReaded) {
				titleView.setTextColor(mContext.getResources().getColor(R.color.black2));
				tp.setFakeBoldText(false);
			} else {
				titleView.setTextColor(mContext.getResources().getColor(R.color.black2));
				tp.setFakeBoldText(true);
			}
		}
	}
	
}
