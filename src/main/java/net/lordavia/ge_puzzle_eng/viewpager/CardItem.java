package net.lordavia.ge_puzzle_eng.viewpager;

import android.graphics.Bitmap;

/**
 * One card: its own copy of the image (callers recycle theirs; null when it failed to load) and
 * its index. The item's id is not kept: nothing reads it.
 */
public class CardItem {
    private Bitmap mImage;
    private int mIndex;

    public CardItem(Bitmap image, int id, int index) {
        mImage = image == null ? null : image.copy(image.getConfig(), false);
        mIndex = index;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public int getIndex() {
        return mIndex;
    }
}
