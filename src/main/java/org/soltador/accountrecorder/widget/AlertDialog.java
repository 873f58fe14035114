/*
 * Provides a styled dialog whose Builder fills one inflated alert_dialog layout with a title, a
 * message or custom view, one or two buttons, or a list, then wraps it in an AlertDialog. Each
 * setter edits the layout at once and stores its listener. create attaches the click handlers,
 * hides an empty title, applies the cancel settings and sizes the window. setCancelable and
 * setCancelListener only store values that create reads, so they must be called before create or
 * show.
 */
package org.soltador.accountrecorder.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class AlertDialog extends Dialog {

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Unlike the themed constructor, this one sets the RGBA_8888 window format when built; the
     * Builder uses the themed constructor and sets the format later in setDialogAttribute.
     */
    public AlertDialog(Context context) {
        super(context);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    
    public static class Builder {
        Context mContext;
        View mView;
        boolean mIsCustomView;
        String mMessage;
        String mTitle;
        OnClickListener mOkListener;
        /**
         * Listener for the right button, set by setNegativeButton.
         */
        OnClickListener mCanceListener;
        ListView mListView;
        OnClickListener mListViewListener;
        /**
         * Read only in create; when true the back key can cancel the dialog.
         */
        boolean mCancelable = true;
        OnCancelListener mCancelListener;
        
        public Builder(Context context) {
            mContext = context;
            mView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        }
        
        /**
         * Hides the message view and adds the view to contentLayout at full width and wrapped
         * height; each call adds another child.
         */
        public Builder setView(View view) {
            TextView tv = (TextView)mView.findViewById(R.id.message);
            tv.setVisibility(View.GONE);
            FrameLayout f = (FrameLayout)mView.findViewById(R.id.contentLayout);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            f.addView(view, lp);
            mIsCustomView = true;
            return this;
        }
        
        public Builder setTitle(String title) {
            mTitle = title;
            TextView tv = (TextView)mView.findViewById(R.id.title);
            tv.setText(title);
            return this;
        }
        
        public Builder setMessage(String text) {
            mMessage = text;
            TextView tv = (TextView)mView.findViewById(R.id.message);
            tv.setText(text);
            return this;
        }
        
        /**
         * Keeps the plain text in mMessage but displays the spans, and LinkMovementMethod lets
         * link spans in the message respond to taps.
         */
        public Builder setMessage(SpannableStringBuilder sb) {
            mMessage = sb.toString();
            TextView tv = (TextView)mView.findViewById(R.id.message);
            tv.setText(sb);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            return this;
        }
        
        /**
         * The positive button is btnLeft; showing it also makes the shared buttonLayout visible.
         */
        public Builder setPositiveButton(String text, OnClickListener l) {
            mOkListener = l;
            View v = mView.findViewById(R.id.buttonLayout);
            v.setVisibility(View.VISIBLE);
            Button btn = (Button)mView.findViewById(R.id.btnLeft);
            btn.setText(text);
            btn.setVisibility(View.VISIBLE);
            return this;
        }
        
        /**
         * The negative button is btnRight, in the same buttonLayout as the positive one.
         */
        public Builder setNegativeButton(String text, OnClickListener l) {
            View v = mView.findViewById(R.id.buttonLayout);
            v.setVisibility(View.VISIBLE);
            Button btn = (Button)mView.findViewById(R.id.btnRight);
            btn.setText(text);
            btn.setVisibility(View.VISIBLE);
            mCanceListener = l;
            return this;
        }
        
        public AlertDialog create() {
            final AlertDialog alertDialog = new AlertDialog(mContext, R.style.dialog_style);
            // A null or empty title hides the title view completely.
            if (TextUtils.isEmpty(mTitle)) {
                TextView tx = (TextView) mView.findViewById(R.id.title);
                tx.setVisibility(View.GONE);
            } 
            // List mode applies only when setItems or setSingleChoiceItems got a non-null
            // listener. The title bar then gets a colored background and white text, or is removed
            // when the title is empty.
            if (mListViewListener != null) {
                LinearLayout ll = (LinearLayout) mView.findViewById(R.id.titleLayout);
                if (!TextUtils.isEmpty(mTitle)) {
                    ll.setBackgroundColor(Color.parseColor("#4c8599"));
                    ll.setMinimumHeight(80);
                    ll.requestLayout();
                    TextView tx = (TextView) mView.findViewById(R.id.title);
                    tx.setTextColor(Color.WHITE);
                } else {
                    ll.setVisibility(View.GONE);
                }
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // The row position is passed as the which argument, then the dialog is
                        // cancelled.
                        if (mListViewListener != null) {
                            mListViewListener.onClick(alertDialog, position);
                            alertDialog.cancel();
                        }
                    }
                    
                });
            }
            
            Button btn = (Button)mView.findViewById(R.id.btnLeft);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no positive listener a tap does nothing and the dialog stays open; with
                    // one, the listener runs before the dialog is cancelled.
                    if (mOkListener != null) {
                        mOkListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                        alertDialog.cancel();
                    }
                }
                
            });
            
            btn = (Button)mView.findViewById(R.id.btnRight);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCanceListener != null) {
                        mCanceListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                        alertDialog.cancel();
                    }
                }
                
            });
            alertDialog.setCancelable(mCancelable);
            // Outside touches never cancel; only the back key can, and only when mCancelable is
            // true.
            alertDialog.setCanceledOnTouchOutside(false);
            if (mCancelListener != null) {
                alertDialog.setOnCancelListener(mCancelListener);
            }
            alertDialog.setContentView(mView);
            setDialogAttribute(alertDialog);
            return alertDialog;
        }

        public Builder setItems(String[] items, OnClickListener listener) {
            mListView = (ListView) mView.findViewById(R.id.list);
            mListView.setVisibility(View.VISIBLE);
            // Each string is shown in the view with id text inside alert_dialog_list_item.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.alert_dialog_list_item, R.id.text, items);
            mListView.setAdapter(adapter);
            mListViewListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(String[] items, int defaultChecked,
                OnClickListener listener) {
            mListView = (ListView) mView.findViewById(R.id.list);
            mListView.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.alert_dialog_list_item, R.id.text, items);
            mListView.setAdapter(adapter);
            // defaultChecked is a list position counted from 0.
            mListView.setItemChecked(defaultChecked, true);
            mListViewListener = listener;
            return this;
        }

        
        /**
         * Builds a new AlertDialog on each call, but all of them share this Builder's single
         * layout view.
         */
        public void show() {
            create().show();
        }
        
        public void setCancelListener(OnCancelListener listener) {
            mCancelListener = listener;
        }
        
        public void setCancelable(boolean flag) {
            mCancelable = flag;
        }
        
        /**
         * Dims what is behind to 40% and sets the width to 85% of the display with zero margins,
         * so a 1080 px display gives 918 px.
         */
        private void setDialogAttribute(AlertDialog dialog) {
            Window w = dialog.getWindow();
            w.setFormat(PixelFormat.RGBA_8888);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager wm = w.getWindowManager();
            Display display = wm.getDefaultDisplay();
            WindowManager.LayoutParams p = w.getAttributes();
            p.width = (int) (display.getWidth() * 0.85);
            p.dimAmount = 0.4f;
            p.verticalMargin = 0.0f;
            p.horizontalMargin = 0.0f;
            w.setAttributes(p);
        }
    }
}
