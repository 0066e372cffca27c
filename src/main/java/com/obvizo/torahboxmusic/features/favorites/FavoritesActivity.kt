/*
 * Hosts the favorites screen: a ViewPager2 with one page per FavoritesViewModel.Tab, a TabLayout
 * kept in step with it, and a play button. setUI must run before setListeners, because the tab
 * listener and the play button both rely on the pager and its tabs already being set up. Selecting
 * a tab changes the play button's visibility. Pressing the button finds the fragment of the
 * current page and asks it to play its favorites as a playlist.
 */
package com.obvizo.torahboxmusic.features.favorites

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.extensions.leftDrawable
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class FavoritesActivity : BaseActivity() {
    /**
     * Resolved by type through Resolving. FavoritesFragment resolves the same class, so whether
     * both share one instance depends on Resolving.
     */
    private val viewModel by Resolving(FavoritesViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        setActionBar(findViewById<Toolbar>(R.id.mainToolbar), true, false)
        setup()
    }

    private fun setup() {
        setUI()
        setListeners()
    }

    private fun setUI() {
        this.title = getString(R.string.myFavorites)
        findViewById<Button>(R.id.playBtn).leftDrawable(Drawables.playLittle)
        setTabBar()
    }

    private fun setTabBar() {
        val adapter = FavoritePagerAdapter(this)
        val viewpager = findViewById<ViewPager2>(R.id.viewPager)
        viewpager.adapter = adapter
        // The mediator takes over the tab strip's contents and names each tab from its Tab value.
        // attach() must be called, or the tabs are never created.
        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.viewPager)) { tab, position ->
            tab.text = FavoritesViewModel.Tab.init(position)?.title
            // Runs once per tab while the tabs are built, moving the pager to each tab's position
            // with animation.
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(tab.position, true)
        }.attach()
    }

    private fun setListeners() {
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Reads the position from the TabLayout rather than from the callback's nullable
                // tab.
                FavoritesViewModel.Tab.init(findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)?.let {
                    // The play button's visibility depends on whether the selected page is the
                    // TITLES tab.
                    findViewById<Button>(R.id.playBtn).setGone(it != FavoritesViewModel.Tab.TITLES)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

        })
        // Clicks go to readPlaylist, which looks up the fragment of the page shown at click time.
        findViewById<Button>(R.id.playBtn).setOnClickListener { readPlaylist() }
    }

    /**
     * If no fragment has the tag or it is not a FavoritesFragment, the safe cast makes the click
     * do nothing.
     */
    private fun readPlaylist() {
        // The pager's adapter tags each page's fragment "f" followed by its position.
        val fragment = supportFragmentManager.findFragmentByTag("f${findViewById<ViewPager2>(R.id.viewPager).currentItem}")
        (fragment as? FavoritesFragment)?.readPlaylist()
    }

    companion object {

        /**
         * Launches this screen with the same flags and cast as ContactActivity.open, so the caller
         * must be an Activity.
         */
        fun open(context: Context) {
            val intent = Intent(context as Activity, FavoritesActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivityForResult(intent, -1, null)
        }
    }
}
