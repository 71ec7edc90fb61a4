/*
 * Supplies the fragments and tab titles of a view pager from a list passed in, titling the first
 * two pages Library and Buy Paperback.
 */
package com.eltezo.freebooks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragmentList = new ArrayList<>();
    public MyFragmentPagerAdapter(FragmentManager manager, List<Fragment> fragmentList) {
        super(manager);
        this.fragmentList=fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions beyond 1 fall back to the first fragment; with a list of three, getCount is 3
        // and position 2 shows the first fragment again, titled Top Results.
        switch (position) {
            case 0:
                return this.fragmentList.get(0);
            case 1:
                return this.fragmentList.get(1);
            default:
                return this.fragmentList.get(0);
        }
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return "Library";
            case 1:
                return "Buy Paperback";
            default:
                return "Top Results";
        }
    }
}
