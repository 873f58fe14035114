/*
 * Shows a row of buttons in a PopupWindow that drops down from an anchor view, as a context menu
 * for a list item. The Builder inflates the container and appends buttons, each followed by a
 * one-pixel divider. Then create measures the content and sets an x offset from the anchor's
 * width. The popup closes on a release of the menu key, on a call to dismiss, or on an outside
 * touch, since it is focusable and outside-touchable.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.soltador.accountrecorder.R;

public class ListItemContextDialog implements View.OnKeyListener, View.OnTouchListener {

	PopupWindow mPopup;
	int mXOffset, mYOffset;
	View mAnchorView;
	View mContentView;
	
	public ListItemContextDialog(Context context, View contentView) {
		mContentView = contentView;
		mPopup = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setClippingEnabled(true);
		mPopup.setTouchable(true);
		// The empty BitmapDrawable gives the popup a non-null background that draws nothing.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		// Focus lets the content view get key events, so onKey can see the menu key.
		mPopup.setFocusable(true);
		mPopup.setOutsideTouchable(true);
		mContentView.setOnKeyListener(this);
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
	
	/**
	 * Set the anchor view.
	 * 
	 * @param anchor
	 *            the view to anchor the popup.
	 */
	public void setAnchorView(View anchor) {
		mAnchorView = anchor;
	}

	/**
	 * Set the offset the popup should be drawn at.
	 * 
	 * @param x offset along the x axis.
	 * @param y offset along the y axis.
	 */
	public void setOffset(int x, int y) {
		mXOffset = x;
		mYOffset = y;
	}

	/**
	 * Display the popup at the specified offsets.
	 * 
	 * @param anchor view to anchor the popup.
	 * @param xOffset pixel offset on the screen's x-axis.
	 * @param yOffset pixel offset on the screen's y-axis.
	 */
	public void show(View anchor, int xOffset, int yOffset) {
		mXOffset = xOffset;
		mYOffset = yOffset;
		mAnchorView = anchor;
		// Keeps the anchor and offsets so a later call to show() reuses them.
		mPopup.showAsDropDown(mAnchorView, mXOffset, mYOffset);
	}

	/**
	 * Display the popup.
	 */
	public void show() {
		// Needs an anchor from setAnchorView, create or the three-argument show.
		mPopup.showAsDropDown(mAnchorView, mXOffset, mYOffset);
	}

	/**
	 * @return the width of the popup.
	 */
	public int getWidth() {
		return mPopup.getWidth();
	}
	
	
	public void dismiss() {
		mPopup.dismiss();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// Only a release of the menu key closes the popup; the press and all other keys return
		// false so normal handling continues.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
		} else {
			handled = false;
		}

		return handled;
	}
	
	
	public static class Builder {
		
		Context mContext;
		LinearLayout mView;
		View mParent;
		
		public Builder(Context context) {
			mContext = context;
			mParent = LayoutInflater.from(mContext).inflate(R.layout.listitem_context_dialog_layout, null);
			mView = (LinearLayout)mParent.findViewById(R.id.content);
		}
		
		
		public void addButton(String text, View.OnClickListener listener) {
			Button btn = new Button(mContext);
			btn.setText(text);
			btn.setOnClickListener(listener);
			btn.setBackgroundResource(R.drawable.menu_item_btn_style);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			mView.addView(btn, lp);
			// Every button is followed by a divider, the last one included.
			this.addDivider();
		}
		
		private void addDivider() {
			ImageView iv = new ImageView(mContext);
			iv.setBackgroundResource(R.drawable.btn_copy_divider);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
					, LinearLayout.LayoutParams.MATCH_PARENT);
			// Fixes the divider at 1 px wide, overriding WRAP_CONTENT.
			lp.width=1;
			mView.addView(iv, lp);
		}
		
		public ListItemContextDialog create(View anchor) {
			ListItemContextDialog lpw = new ListItemContextDialog(mContext, mParent);
			lpw.setAnchorView(anchor);
			// Measuring with unspecified specs gives the content's natural size before the popup
			// is shown.
			mParent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Puts the popup's right edge 30 px past the anchor's right edge: with an anchor 480
			// px wide and content 200 px wide, xOffset is 310 and the popup spans 310 to 510 from
			// the anchor's left. The anchor must already be laid out, since an anchor not yet laid
			// out reports width 0.
			int xOffset = anchor.getWidth() - mParent.getMeasuredWidth() + 30;
			lpw.setOffset(xOffset, 0);
			return lpw;
		}
		
	}
	
	
}
