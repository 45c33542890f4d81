/*
 * Supplies a ViewPager with card pages built from CardItems. mViews runs parallel to mData:
 * addCardItem adds an empty slot, instantiateItem fills it with the page's CardView, and
 * destroyItem empties it again. Because of this, getCardViewAt returns a card only for pages that
 * currently exist, and null for the rest. Tapping a card image starts PuzzleSelectActivity with
 * that item's index.
 */
package net.lordavia.ge_puzzle_eng.viewpager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.lordavia.ge_puzzle_eng.R;
import net.lordavia.ge_puzzle_eng.view.puzzle.PuzzleSelectActivity;

public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

    private List<CardView> mViews;
    private List<CardItem> mData;
    private float mBaseElevation;

    private Context mContext;

    public CardPagerAdapter() {
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    public void addCardItem(CardItem item) {

        // Adding a null slot keeps both lists the same length, so the set in instantiateItem never
        // goes out of range.
        mViews.add(null);
        mData.add(item);

    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {

        // A position out of range returns null instead of throwing.
        return mViews.size() > position && position >= 0 ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page view itself is the key object that instantiateItem returns.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container's context is saved here for the click listener that bind installs just
        // below.
        mContext = container.getContext();
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.cardview_adapter, container, false);
        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = view.findViewById(R.id.cardView);

        // The base elevation is read from the first card instantiated while it is still zero, then
        // kept.
        if (mBaseElevation==0) {
            mBaseElevation = cardView.getCardElevation();
        }

        cardView.setMaxCardElevation(0);
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mViews.set(position, null);
    }

    //ImageViewにタッチイベントを付け、ポジションを取得。
    private void bind(CardItem item, View view) {
        ImageView imageView = view.findViewById(R.id.cardViewImage);
        imageView.setImageBitmap(item.getImage());
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(mContext, PuzzleSelectActivity.class);
                // The extra is the item's own index, not the pager position.
                intent.putExtra("position", item.getIndex());//取得したpositionの値をintentで渡す
                mContext.startActivity(intent);//アクティビティ呼び出し

            }
        });
    }
}
