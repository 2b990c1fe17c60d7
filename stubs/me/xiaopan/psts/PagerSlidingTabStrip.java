// Stand-in for the PagerSlidingTabStrip widget (me.xiaopan.psts, not served): a strip of tab views, given as its children
// in XML, that selects the pager's page on a tap and marks the tab of the shown page.
package me.xiaopan.psts;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
    }

    private ViewGroup tabs() {
        return (ViewGroup) getChildAt(0);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        for (int i = 0; i < tabs().getChildCount(); i++) {
            final int page = i;
            tabs().getChildAt(i).setOnClickListener(v -> viewPager.setCurrentItem(page));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        select(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * This only sets each tab's selected state; unlike the library widget, it draws no sliding
     * indicator under the tab and does not scroll the strip to bring the selected tab into view.
     */
    private void select(int position) {
        for (int i = 0; i < tabs().getChildCount(); i++) {
            tabs().getChildAt(i).setSelected(i == position);
        }
    }
}
