/*
 * Binds the activity's hScroll ViewPager to a three-page fragment adapter that also acts as its
 * page-change listener. It keeps a row of indicator dots in step with the selected page. The
 * constructor looks up views in the activity, so the activity's layout must already be set. Each
 * page selection recolours every dot: yellow for the selected index and gray for the rest.
 */
package org.soltador.accountrecorder;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.soltador.accountrecorder.ui.MainActivity;
import org.soltador.accountrecorder.ui.fragments.MainPagerItem1;
import org.soltador.accountrecorder.ui.fragments.MainPagerItem2;
import org.soltador.accountrecorder.ui.fragments.MainPagerItem3;
import org.soltador.accountrecorder.ui.fragments.MainPagerItemFragment;

public class MainUIHelper {
    protected MainPagerAdapter mMainPagerAdapter;
    protected MainActivity mContent;
    protected ViewPager mViewPager;
    protected ArrayList<MainPagerItemFragment.GridItem> mItems=new ArrayList<MainPagerItemFragment.GridItem>();

    public MainUIHelper(MainActivity context) {
        mContent = context;
        mViewPager = (android.support.v4.view.ViewPager) mContent.findViewById(R.id.hScroll);
        mMainPagerAdapter = new MainPagerAdapter(context.getSupportFragmentManager());
        mViewPager.setAdapter(mMainPagerAdapter);
        mViewPager.setOnPageChangeListener(mMainPagerAdapter);
    }

    /**
     * Serving as both adapter and listener lets one object create the pages and report selection
     * back to the enclosing helper.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener{
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 get the first two pages, and any other position gets the third;
            // getCount keeps positions within 0 to 2. FragmentPagerAdapter calls this only when it
            // holds no fragment for the position yet.
            Fragment frag = null;
            if (position == 0) {
                frag = new MainPagerItem1();
            } else if (position == 1) {
                frag = new MainPagerItem2();
            } else {
                frag = new MainPagerItem3();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            setSelectedItemState(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Every child of the imageViews layout must be an ImageView, or the cast throws. With three
     * dots and position 1, dot 1 turns yellow and dots 0 and 2 turn gray. A position outside the
     * dot range leaves all of them gray.
     */
    public void setSelectedItemState(int position) {
        LinearLayout viewGroup = (LinearLayout) mContent.findViewById(R.id.imageViews);
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView child = (ImageView) viewGroup.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (i == position) {
                child.setImageDrawable(mContent.getResources().getDrawable(R.drawable.circle_yellow));
            } else {
                child.setImageDrawable(mContent.getResources().getDrawable(R.drawable.circle_gray));
            }
            viewGroup.updateViewLayout(child, lp);
        }
        viewGroup.requestLayout();
    }

}
