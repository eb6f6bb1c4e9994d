/*
 * Feeds a ViewPager from two parallel lists, one fragment and one title per position, both kept by
 * reference as passed in. Positions outside a list give null. setTitle replaces one title in the
 * caller's list and tells the pager to refresh.
 */
package com.selmevan.foldersnapshotfree.ui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter
{
    private final List<Fragment> fragments;
    private final List<CharSequence> titles;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<CharSequence> titles)
    {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public final int getCount()
    {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public final Fragment getItem(int index)
    {
        // getCount follows only the fragment list, so a shorter title list just gives null titles
        // for the extra pages.
        return fragments == null || -1 >= index
            || index >= fragments.size() ? null : fragments.get(index);
    }

    @Override
    public final CharSequence getPageTitle(int index)
    {
        return titles == null || -1 >= index
            || index >= titles.size() ? null : titles.get(index);
    }

    public final void setTitle(int index, CharSequence title)
    {
        if (titles == null) return;
        if (-1 < index && index < titles.size())
        {
            // Writes into the list given to the constructor, so that list must be mutable; an
            // out-of-range index changes nothing and sends no notification.
            titles.set(index, title);
            super.notifyDataSetChanged();
        }
    }
}
