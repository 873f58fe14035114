/*
 * Shows a tip, with a slide-in animation, in a help layout inside a parent FrameLayout, and
 * toggles that parent's visibility. It is a lazily created singleton that keeps the first caller's
 * Context. setTipView must run before show, hide, isShow or showTip, since each uses the parent or
 * views it sets. The tip is the first array entry while the database holds no credits, and a
 * random later entry otherwise. The animation, array and random generator are loaded on the first
 * showTip.
 */
package org.soltador.accountrecorder;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import org.soltador.accountrecorder.provider.DB;

public class HelpTipManager {
    private static final String TAG = "HelpTipManager";
    private static HelpTipManager sHelpTipManager = null;
    Context mContext;
    FrameLayout mParent;
    LinearLayout mHelpLayout;
    TextView mHelpTipText;
    String[] mTips;
    Animation mAnimation;
    Random mRandom;

    private HelpTipManager(Context context) {
        mContext = context;
    }

    public static HelpTipManager getInstance(Context context) {
        if (sHelpTipManager == null) {
            sHelpTipManager = new HelpTipManager(context);
        }
        return sHelpTipManager;
    }

    public void setDB(DB db) {

    }

    public void setTipView(FrameLayout parent) {
        mParent = parent;
        LinearLayout layout = (LinearLayout) parent.findViewById(R.id.helpLayout);
        TextView textView = (TextView) parent.findViewById(R.id.helpTip);
        mHelpLayout = layout;
        mHelpTipText = textView;
    }

    /**
     * Does nothing while the parent is hidden, so show() must come first for a tip to change.
     */
    public void showTip() {
        if (isShow()) {
            if (mAnimation == null) {
                mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in);
            }
            if (mTips == null) {
                mTips = mContext.getResources().getStringArray(R.array.tip_msgs);
            }
            if (mRandom == null) {
                mRandom = new Random(System.currentTimeMillis());
            }
            DB db = DB.getInstance(mContext);
            int num = db.getAllCreditsCount();
            if (num == 0) {
                mHelpTipText.setText(mTips[0]);
            } else {
                // nextInt(length - 1) gives 0 to length - 2, and the +1 shifts this to 1 to length
                // - 1, keeping index 0 for the no-data tip. With 4 tips, i is 0, 1 or 2, so tips 1
                // to 3 can appear. The array needs at least two entries, because nextInt(0)
                // throws.
                int i = mRandom.nextInt(mTips.length - 1);
                mHelpTipText.setText(mTips[i + 1]);
                mHelpLayout.requestFocus();
            }
            mHelpLayout.startAnimation(mAnimation);
        }
    }

    public void show() {
        mParent.setVisibility(View.VISIBLE);
    }
    public void hide() {
        mParent.setVisibility(View.GONE);
    }
    public boolean isShow() {
        return mParent.getVisibility() == View.VISIBLE;
    }
}
