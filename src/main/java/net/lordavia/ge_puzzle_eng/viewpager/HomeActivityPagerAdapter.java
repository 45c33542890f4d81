package net.lordavia.ge_puzzle_eng.viewpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

import net.lordavia.ge_puzzle_eng.view.FragmentCoupon;
import net.lordavia.ge_puzzle_eng.view.FragmentMain;
import net.lordavia.ge_puzzle_eng.view.FragmentMainPack;
import net.lordavia.ge_puzzle_eng.view.FragmentMoreApps;
import net.lordavia.ge_puzzle_eng.view.FragmentNotice;
import net.lordavia.ge_puzzle_eng.view.FragmentShop;

// メインUIクラス使うViewPagerのアダプタ
public class HomeActivityPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must match the cases in getItem, which cover positions 0 to 5.
     */
    public static final int COUNT_PAGERS = 6;

    private Map<Integer, Fragment> mFragments;

    public HomeActivityPagerAdapter(FragmentManager mgr) {
        super(mgr);
        mFragments = new HashMap<Integer, Fragment>();
    }

    @Override
    public Fragment getItem(int i) {

        // Any position outside 0 to 5 falls back to FragmentMain.
        Fragment f = new FragmentMain();
        switch (i) {
            case 0:
                f = new FragmentMain();
                break;

            case 1:
                f = new FragmentMoreApps();
                break;

            case 2:
                f = new FragmentCoupon();
                break;

            case 3:
                f = new FragmentNotice();
                break;

            case 4:
                f = new FragmentShop();
                break;

            case 5:
                f = new FragmentMainPack();
                break;

        }

        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a restored fragment without calling getItem. The fragment
        // is therefore recorded here for every instantiated position; its id would be the
        // container's, the same for every page.
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            Fragment f = (Fragment) obj;

            mFragments.put(position, f);
        }
        return obj;
    }

    public Fragment getFragment(int position) {
        Fragment f = mFragments.get(position);
        // Null for a position not instantiated, or whose page the pager has since removed.
        return f != null && f.isAdded() ? f : null;
    }

    @Override
    public int getCount() {
        return COUNT_PAGERS;
    }
}
