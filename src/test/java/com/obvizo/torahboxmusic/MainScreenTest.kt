/*
 * Launches the main activity against the stub server and checks the first screen end to end. The
 * selected playlist is the one titled Découvrir; its first track is listed and already playing;
 * categories and the ad image are loaded; and tapping the ad starts an ACTION_VIEW intent. setUp
 * starts the server and registers providers before launchMain runs, and tearDown gives the same
 * server to AppHost.endProcess.
 */
package com.obvizo.torahboxmusic

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.playmusic.controlmusic.ControlMusicFragment
import com.obvizo.torahboxmusic.features.playmusic.selectedplaylist.SelectedPlaylistFragment
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
    }

    @After
    fun tearDown() = AppHost.endProcess(server)

    @Test
    fun mainScreenShowsDiscoverPlaylistCategoriesAdAndPlaysFirstTrack() {
        val activity = AppHost.launchMain().get()
        val globalController = DependencyFactory.container.resolve(GlobalController::class.java)
        val adImage = activity.findViewById<ImageView>(R.id.adImageView)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)

        // All the asynchronous results are awaited in one condition because their order isn't
        // fixed. isPlayingMusic is dereferenced with !!, so it must already hold a value whenever
        // it is polled.
        assertTrue(AppHost.idleUntil {
            globalController.selectedPlaylist.value != null && globalController.categories.value != null &&
                adImage.drawable != null && list.childCount > 0 && globalController.isPlayingMusic.value!!
        })
        assertNotNull(activity.findViewById<Toolbar>(R.id.mainToolbar))
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawerLayout))
        // The main screen hosts both the playlist fragment and the playback control fragment.
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is SelectedPlaylistFragment } && fragments.any { it is ControlMusicFragment })

        val playlist = globalController.selectedPlaylist.value!!
        assertEquals("Découvrir", playlist.title)
        // Row 0 shows the title and author of the playlist's first track.
        assertEquals(playlist.musics[0].title, (list.getChildAt(0).findViewById(R.id.titleTxt) as TextView).text.toString())
        assertEquals(playlist.musics[0].author, (list.getChildAt(0).findViewById(R.id.authorTxt) as TextView).text.toString())
        assertTrue(globalController.categories.value!!.authors.isNotEmpty())
        // Autoplay picks the selected playlist's first track, and the ExoPlayer held by the shared
        // MediaPlayerManager is really playing it.
        assertEquals(playlist.musics[0], globalController.runningMusic.value)
        assertTrue(DependencyFactory.container.resolve(MediaPlayerManager::class.java).mediaPlayer.isPlaying)

        adImage.performClick()
        // Robolectric records started activities instead of launching them. The ad click must
        // record one that has a non-empty data URI.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.isNotEmpty())
    }
}
