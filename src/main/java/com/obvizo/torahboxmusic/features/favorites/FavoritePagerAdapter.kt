/*
 * Supplies one ViewPager2 page per FavoritesViewModel.Tab value, mapping each page position to
 * that tab's fragment.
 */
package com.obvizo.torahboxmusic.features.favorites

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FavoritePagerAdapter(fm: FragmentActivity) : FragmentStateAdapter(fm) {

    override fun getItemCount(): Int {
        return FavoritesViewModel.Tab.values().size
    }

    override fun createFragment(position: Int): Fragment {
        // The !! makes a null from init fail here rather than in the pager.
        val tab = FavoritesViewModel.Tab.init(position)!!
        return tab.fragment
    }

}
