/*
 * Shows an adapter's items in a PopupWindow list that drops down from an anchor and is sized to
 * its content. setAdapter measures every item to get the widest width and the total height, caps
 * the width and applies it to the popup. setOffset then uses those sizes and the anchor's screen
 * position to move the popup left, or above the anchor, when it would not fit. An optional footer
 * opens AccountListActivity and closes the popup; a release of the menu key or a call to dismiss
 * also closes it.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.ui.AccountListActivity;

public class ListPopupWindow implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {

	PopupWindow mPopup;
	int mXOffset, mYOffset;
	int mPopupMaxWidth;
	ListView mListView;
	ListAdapter mAdapter;
	View mAnchor;
	AdapterView.OnItemClickListener mItemClickListener;

	/**
	 * Temporary for measurement.
	 */
	private ViewGroup mMeasureParent;
	
	//real width, height
	int mListWidth = -1;
	/**
	 * Both stay -1 until setAdapter measures the items; adjustOffsets reads them, so offsets
	 * should be set after the adapter.
	 */
	int mListHeight = -1;
	
	public ListPopupWindow(Context context) {
		init(context, false);
	}

	public ListPopupWindow(Context context, boolean hasFooter) {
		init(context, hasFooter);
	}

	private void init(Context context, boolean hasFooter) {
		View v = LayoutInflater.from(context).inflate(R.layout.popup_list, null);
		Resources res = context.getResources();
		// Width cap is the larger of half the screen width and config_prefDialogWidth, so a 1080
		// px screen allows at least 540 px.
		mPopupMaxWidth = Math.max(res.getDisplayMetrics().widthPixels / 2, res
				.getDimensionPixelSize(R.dimen.config_prefDialogWidth));
		mListView = (ListView) v.findViewById(R.id.list);

		// Starts at full width until setAdapter replaces it with the measured width.
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setClippingEnabled(true);
		mPopup.setTouchable(true);
		mPopup.setBackgroundDrawable(res.getDrawable(R.drawable.popup_window_bg));
		mPopup.setFocusable(true);
		mPopup.setOutsideTouchable(true);
		mListView.setOnKeyListener(this);
		
		// init footer
		if (hasFooter) {
			View footerView = LayoutInflater.from(context).inflate(R.layout.account_list_footer_layout,null);
			// The footer is the only view that sends clicks to this object's onClick.
			footerView.setOnClickListener(this);
			mListView.addFooterView(footerView);
		}
	}

	public void addFooterView(View v) {
		mListView.addFooterView(v);
	}

	/**
	 * @return the width, in pixels, of the popup.
	 */
	public int getWidth() {
		return mPopup.getWidth();
	}

	private void measureContentWidth(ListAdapter adapter) {
		int maxWidth = 0;
		View itemView = null;
		int itemType = 0;

		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Only adapter items are measured; footer views on the list add nothing to the width or
		// height.
		final int count = adapter.getCount();
		mListHeight = 0;
		for (int i = 0; i < count; i++) {
			final int positionType = adapter.getItemViewType(i);
			// A view is reused only for an item of the same view type, so getView never gets a
			// convertView of another type.
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}
			if (mMeasureParent == null) {
				// Created once and reused as the parent passed to getView during measuring; it is
				// never shown.
				mMeasureParent = new FrameLayout(mListView.getContext());
			}
			itemView = adapter.getView(i, itemView, mMeasureParent);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);

			mListHeight += itemView.getMeasuredHeight();
			final int itemWidth = itemView.getMeasuredWidth();
			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		mListWidth = maxWidth;
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
		measureContentWidth(mAdapter);
		// Items 300 px and 620 px wide with a 540 px cap give a 540 px popup.
		mListWidth = Math.min(mListWidth, mPopupMaxWidth);
		mPopup.setWidth(mListWidth);
	}
	
	public void setAnchor(View anchor) {
		mAnchor = anchor;
	}

	public void setOffset(int x, int y) {
		mXOffset = x;
		mYOffset = y;
		adjustOffsets();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
		mListView.setOnItemClickListener(mItemClickListener);
	}
	
	private void adjustOffsets() {
		int contentHeight = mListHeight;
		int contentWidth = mListWidth;
		
		// adjust the offsets 
		int[] location = new int[2];
		// Needs an anchor from setAnchor or showAsDropDown before setOffset is called.
		int anchorHeight = mAnchor.getHeight();
		mAnchor.getLocationOnScreen(location);

		final Rect appFrame = new Rect();
        final View appRoot = mAnchor.getRootView();
        // The visible display frame leaves out areas such as the status bar, so the checks use
        // only the space the window can draw in.
        appRoot.getWindowVisibleDisplayFrame(appFrame);
        final Rect screenSize = appFrame;
        
        // If the right edge would pass the frame, the x offset is set so the popup ends at the
        // frame's right: anchor x 900, width 300 and frame right 1080 give 1200 > 1080, so
        // mXOffset becomes 1080 - 300 - 900 = -120.
        final boolean fitsRight = (location[0] + mXOffset + contentWidth) <= screenSize.right;   
        if (!fitsRight) {
        	mXOffset = screenSize.right - contentWidth - location[0];
        }
        
        final boolean fitsUnder = (location[1] + anchorHeight + mYOffset + contentHeight) <= screenSize.bottom;
        // If the popup would run past the bottom, it is shifted up by the anchor height plus the
        // content height to sit right above the anchor; the given y offset is dropped.
        if (!fitsUnder) {
        	mYOffset = -anchorHeight - contentHeight;
        }
	}
	
	public void showAsDropDown(View anchor) {
		mAnchor = anchor;
		// Uses the popup's default position below the anchor and ignores any stored offsets.
		mPopup.showAsDropDown(mAnchor);
	}
	
	/**
	 * Display the popup at the specified offsets.
	 * 
	 * @param anchor view to anchor the popup.
	 * @param xOffset pixel offset on the screen's x-axis.
	 * @param yOffset pixel offset on the screen's y-axis.
	 */
	public void showAsDropDown(View anchor, int xOffset, int yOffset) {
		mAnchor = anchor;
		setOffset(xOffset, yOffset);
		show();
	}

	/**
	 * Display the popup.
	 */
	public void show() {
		mPopup.showAsDropDown(mAnchor, mXOffset, mYOffset);
	}

	public void dismiss() {
		mPopup.dismiss();
	}
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = true;
		
		if(event.getAction() == MotionEvent.ACTION_UP) {
			dismiss();
		} else {
			handled = false;
		}
		
		return handled;
	}

	@Override
	public void onClick(View v) {
		// Starts AccountListActivity from the list's context, then closes the popup.
		Context context = mListView.getContext();
		Intent i = new Intent(context, AccountListActivity.class);
		context.startActivity(i);
		mPopup.dismiss();
	}
}
