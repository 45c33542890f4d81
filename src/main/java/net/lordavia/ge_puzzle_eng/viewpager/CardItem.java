package net.lordavia.ge_puzzle_eng.viewpager;

import android.graphics.Bitmap;

/**
 * One card: its own copy of the image (callers recycle theirs), the item's id and its index.
 */
public class CardItem {
    private Bitmap mImage;
    private int mId;
    private int mIndex;

    public CardItem(Bitmap image, int id, int index) {
        mImage = image.copy(image.getConfig(), false);
        mId = id;
        mIndex = index;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public int getIndex() {
        return mIndex;
    }
}
