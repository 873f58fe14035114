/*
 * Lays out a list row with an image and four text slots, top and bottom on each side, from
 * extend_list_item_layout. Each setter writes straight into one of those views.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class ExtendListItem extends LinearLayout {
	
	ImageView mImageView;
	TextView mLeftTopTextView;
	TextView mRightTopTextView;
	TextView mLeftBottomTextView;
	TextView mRightBottomTextView;
	Context mContext;
	
	/**
	 * This constructor inflates nothing, so the view fields stay null and every setter needs the
	 * two-argument constructor, the one used when the view comes from XML.
	 */
	public ExtendListItem(Context context) {
		super(context);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}
	
	public ExtendListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// With attachToRoot true the layout becomes a child of this view and inflate returns this,
		// so v is this object.
		View v = LayoutInflater.from(context).inflate(R.layout.extend_list_item_layout, this, true);
		mImageView = (ImageView)v.findViewById(R.id.image);
		mLeftTopTextView = (TextView)v.findViewById(R.id.txtLeftTop);
		mRightTopTextView = (TextView)v.findViewById(R.id.txtRightTop);
		mLeftBottomTextView = (TextView)v.findViewById(R.id.txtLeftBottom);
		mRightBottomTextView = (TextView)v.findViewById(R.id.txtRightBottom);
	}
	
	public void setImageView(int resId) {
		mImageView.setImageResource(resId);
	}
	
	public void setLeftTopText(String txt) {
		mLeftTopTextView.setText(txt);
	}
	
	public void setRightTopText(String txt) {
		mRightTopTextView.setText(txt);
	}
	
	public void setLeftBottomText(String txt) {
		mLeftBottomTextView.setText(txt);
	}
	
	public void setRightBottomText(String txt) {
		mRightBottomTextView.setText(txt);
	}

}
