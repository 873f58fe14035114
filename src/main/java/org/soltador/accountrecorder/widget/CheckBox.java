/*
 * Draws a checkbox as an image plus a label, both inflated from check_box_layout. A tap anywhere
 * on it flips mChecked and swaps the image between checkbox_on and checkbox_off. The label text
 * comes from the first attribute of the CheckBoxAttrs styleable in XML.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class CheckBox extends LinearLayout implements View.OnClickListener {

    ImageView mImageView;
    TextView mTextView;
    /**
     * Starts unchecked, but no image is set until setChecked or toggle runs.
     */
    boolean mChecked = false;
    
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.check_box_layout, this);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTextView = (TextView) v.findViewById(R.id.text);
        v.setOnClickListener(this);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxAttrs);
        // Index 0 is the first attribute declared in CheckBoxAttrs; if that attribute is missing
        // the label gets null text.
        String text = typedArray.getString(0);
        mTextView.setText(text);
        typedArray.recycle();
    }
    
    @Override
    public void onClick(View v) {
        toggle();
    }
     
    public void toggle() {
        setChecked(!mChecked);
        mChecked = isChecked();
    }
    
    public boolean isChecked() {
        return mChecked;
    }
    
    /**
     * Sets the state and the image together so they stay in step; no change listener is called.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        if (mChecked) {
            mImageView.setImageResource(R.drawable.checkbox_on);
        } else {
            mImageView.setImageResource(R.drawable.checkbox_off);
        }
    }
}
