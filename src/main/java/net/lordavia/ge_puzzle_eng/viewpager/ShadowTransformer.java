/*
 * Drives the card carousel's effects: as a page transformer it tilts pages by their offset, and as
 * a page change listener it scales cards while scrolling and records the selected page. The
 * constructor registers itself as the pager's listener and resets the current item to 0.
 * onPageScrolled compares each offset with the previous one to tell whether the scroll moves
 * forward or back, and it scales the leaving card, the arriving card and one further card, but
 * only if enableScaling(true) was called. onPageSelected hides the arrow at either end and stores
 * the position.
 */
package net.lordavia.ge_puzzle_eng.viewpager;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

//ViewPagerのCardの拡大縮小・回転効果
public class ShadowTransformer
        implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private ViewPager mViewPager;
    private CardAdapter mAdapter;


    GlovalVariavles mGlovalVariavles;

    private float mLastOffset;
    private boolean mScalingEnabled;

    ImageView arrow_left;
    ImageView arrow_right;
    View viewPage;


    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter, GlovalVariavles glovalVariavles,
                             ImageView left, ImageView right) {

        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mAdapter = adapter;
        mGlovalVariavles = glovalVariavles;
        mGlovalVariavles.setCurItem(0);

        arrow_left = left;
        arrow_right = right;
    }

    /**
     * This form has no arrows; onPageSelected then only stores the page.
     */
    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter, GlovalVariavles glovalVariavles) {

        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mAdapter = adapter;
        mGlovalVariavles = glovalVariavles;
        mGlovalVariavles.setCurItem(0);
    }

    public void enableScaling(boolean enable) {
        mScalingEnabled = enable;
    }

    @Override
    public void transformPage(View page, float position) {

        // Positions below -1 and exactly 1 are left alone and keep their last rotation; (-1, 0]
        // tilts by 20 degrees, (0, 1) resets to 0 and above 1 tilts by -20.
        if (position < -1) {
            // 左側の画面外のページはそのまま
        } else if (position <= 0) {
            page.setRotationY(20f);
        } else if (position < 1) {
            page.setRotationY(0f);
        } else if (position == 1) {
            // 右隣のページはそのまま
        } else {
            page.setRotationY(-20f);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        //position=選択されたページ
        //positionOffset=positionで選択されたページから何パーセント右（左）に進んだかを表す。
        //左端の場合、position=0,positionOffset=0.0となる。

        int realCurrentPosition;
        int nextPosition;
        float offset;
        // A falling offset means a backward scroll: the leaving card is position plus 1, the
        // arriving card is position, and the far card is position minus 1, with the offset flipped
        // to 1 minus positionOffset.
        if (mLastOffset > positionOffset) {

            realCurrentPosition = position + 1;
            nextPosition = position - 1;
            offset = 1 - positionOffset;

        } else {

            offset = positionOffset;
            realCurrentPosition = position;
            nextPosition = position + 2;
            // On a forward scroll at position 2 with offset 0.4, card 2 scales to 0.88, card 3 to
            // 0.82 and card 4 to 0.88.
            position = position + 1;

        }

        // Returning here skips the mLastOffset update as well.
        if (position > mAdapter.getCount() - 1 || realCurrentPosition > mAdapter.getCount() - 1) {
            return;
        }

        CardView currentCard = mAdapter.getCardViewAt(realCurrentPosition);
        if (null != currentCard) {
            if (mScalingEnabled) {
                float scale = (float) (0.7 + 0.3 * (1 - offset));
                currentCard.setScaleX(scale);
                currentCard.setScaleY(scale);
            }
        }

        CardView nextCard = mAdapter.getCardViewAt(position);
        if (null != nextCard) {
            if (mScalingEnabled) {
                float scale = (float) (0.7 + 0.3 * offset);
                nextCard.setScaleX(scale);
                nextCard.setScaleY(scale);
            }
        }

        // The far card starts at full size and shrinks by up to 0.3 as the offset grows.
        CardView nextCard2 = mAdapter.getCardViewAt(nextPosition);
        if (null != nextCard2) {
            if (mScalingEnabled) {
                float scale = (float) (1 - 0.3 * offset);
                nextCard2.setScaleX(scale);
                nextCard2.setScaleY(scale);
            }
        }

        // Kept to detect the scroll direction on the next call.
        mLastOffset = positionOffset;
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // The three-argument form has no arrows.
        if (arrow_left != null) {
            // The left arrow hides on the first page and the right arrow on the last; a single
            // page hides both.
            if (position == 0) {
                arrow_left.setVisibility(View.INVISIBLE);
            } else {
                arrow_left.setVisibility(View.VISIBLE);
            }
            if (position == mAdapter.getCount()-1) {
                arrow_right.setVisibility(View.INVISIBLE);
            } else {
                arrow_right.setVisibility(View.VISIBLE);
            }
        }

        // The selected page is stored with either constructor.
        mGlovalVariavles.setCurItem(position);
    }
}
