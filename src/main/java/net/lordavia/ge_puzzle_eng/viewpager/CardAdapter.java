/*
 * Exposes a card pager's count, base elevation and cards by position.
 */
package net.lordavia.ge_puzzle_eng.viewpager;

import androidx.cardview.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 10;

    float getBaseElevation();

    CardView getCardViewAt(int position);

    int getCount();
}
