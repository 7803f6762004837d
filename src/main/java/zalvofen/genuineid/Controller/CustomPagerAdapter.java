/*
 * Supplies the two pages of a ViewPager: position 0 builds a FirstFragment and position 1 a
 * SecondFragment, each through its newInstance factory with a label string.
 */
package zalvofen.genuineid.Controller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import zalvofen.genuineid.Adapter.FirstFragment;
import zalvofen.genuineid.Adapter.SecondFragment;

public class CustomPagerAdapter extends FragmentPagerAdapter {
    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return  FirstFragment.newInstance("FirstFragment, Instance 1");
            case 1:
                return  SecondFragment.newInstance("SecondFragment, Instance 1");
            default:
                // Any position outside 0 and 1 falls back to a FirstFragment, though a count of 2
                // means the pager only requests 0 and 1.
                return FirstFragment.newInstance("ThirdFragment, Default");
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return  2;
    }
}
