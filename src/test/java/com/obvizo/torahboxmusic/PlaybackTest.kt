/*
 * Drives playback through the main screen's rows, the control bar, the playback notification and
 * ActionReceiver. The stub server supplies tracks 60 s long (bar max 60 000), and the 2000dp-high
 * screen lets five rows lay out. setUp records in played each time real playback starts. Tests
 * then compare that log, runningMusic and the ExoPlayer state through playing, waiting with
 * AppHost.idleUntil. tearDown releases the player and logs out before ending the process.
 */
package com.obvizo.torahboxmusic

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.gson.JsonSyntaxException
import com.obvizo.torahboxmusic.application.ActionReceiver
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.mediaplayer.MediaPlayerManager
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PlaybackTest {
    private lateinit var server: StubServer
    private lateinit var activity: MainActivity
    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var global: GlobalController
    private lateinit var manager: MediaPlayerManager
    private lateinit var player: SimpleExoPlayer
    private lateinit var musics: List<Music>
    /**
     * Holds one entry per switch to playing that happens outside loading, written as the track id
     * and the player's media URI. It is compared with key, so that URI must equal the track's
     * mp3URL.
     */
    private val played = mutableListOf<String>()

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
        launched = AppHost.launchMain()
        activity = launched.get()
        global = DependencyFactory.container.resolve(GlobalController::class.java)
        manager = DependencyFactory.container.resolve(MediaPlayerManager::class.java)
        player = manager.mediaPlayer
        global.isPlayingMusic.observeForever {
            if (it && !global.isLoadingMusic.value!!) played += "${global.runningMusic.value!!.id} ${player.currentMediaItem?.playbackProperties?.uri}"
        }
        // Setup counts as done only after the first track has autoplayed, five rows are shown and
        // the bar holds the 60 s duration.
        assertTrue(AppHost.idleUntil { played.size == 1 && list().childCount == 5 && bar().max == 60_000 })
        musics = global.selectedPlaylist.value!!.musics
        // Autoplay makes the selected playlist the running one as well.
        assertEquals(musics, global.runningPlaylist.value!!.musics)
        assertEquals(key(musics[0]), played[0])
    }

    @After
    fun tearDown() {
        player.release()
        PrefsHelper.logoutUser()
        AppHost.endProcess(server)
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun bar() = activity.findViewById<SeekBar>(R.id.remainingTimeBar)
    private fun tap(row: Int) = list().findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun key(m: Music) = "${m.id} ${m.mp3URL}"
    /**
     * Reads the notification the app posted with id 1 from the shadow NotificationManager.
     */
    private fun notification() = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)
    /**
     * All three must agree: the controller's track, the last logged start, and a player that is
     * actually playing.
     */
    private fun playing(row: Int) = global.runningMusic.value == musics[row] && played.last() == key(musics[row]) && player.isPlaying
    /**
     * Drains every recorded activity start into a list of class names. Draining consumes them, so
     * a later call sees only newer starts.
     */
    private fun started() = generateSequence { shadowOf(activity.application).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Replays a drag on the seek bar as start tracking, set progress, stop tracking, which is the
     * sequence the app's listener gets from touch.
     */
    private fun seek(ms: Int) {
        val listener = shadowOf(bar()).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar())
        bar().progress = ms
        listener.onStopTrackingTouch(bar())
    }

    /** Seeks through the control bar and returns once the track plays on from there. */
    private fun seekPlaying(ms: Int) {
        seek(ms)
        assertTrue(AppHost.idleUntil { player.isPlaying && player.currentPosition >= ms })
    }

    private fun signIn() {
        var done = false
        // The login runs on Main; done flips once loginWith returns, and the caller waits on it.
        GlobalScope.launch(Dispatchers.Main) {
            DependencyFactory.container.resolve(UserRepository::class.java).loginWith("david.levy@example.com", "Shalom2024")
            done = true
        }
        assertTrue(AppHost.idleUntil { done })
    }

    @Test
    fun tappedRowPlaysWithProgressNotificationAndLog() {
        signIn()
        tap(2)
        assertEquals(musics[2], global.runningMusic.value)
        assertEquals(musics[2].title, text(R.id.musicTitleTxt))
        assertEquals(musics[2].author, text(R.id.authorNameTxt))
        // When signed in, playing a track also logs its id on the stub server under "7001".
        assertTrue(AppHost.idleUntil { playing(2) && musics[2].id in server.logs("7001") })
        // After about two seconds the bar reads 2 000 to 2 999 ms, and the label shows elapsed and
        // total time as m:ss.
        assertTrue(AppHost.idleUntil { bar().progress in 2_000..2_999 })
        assertEquals("0:02 / 1:00", text(R.id.remainingTimeTxt))
        assertEquals(musics[2].title, shadowOf(notification()).contentTitle)
    }

    @Test
    fun controlBarTogglesMovesAndLoops() {
        signIn()
        click(R.id.togglePlayingBtn)
        assertFalse(global.isPlayingMusic.value!! || player.playWhenReady)
        click(R.id.togglePlayingBtn)
        assertTrue(global.isPlayingMusic.value!! && player.playWhenReady)
        click(R.id.nextBtn)
        assertTrue(AppHost.idleUntil { playing(1) })
        click(R.id.previousBtn)
        assertTrue(AppHost.idleUntil { playing(0) })

        // Loop check: seek to 55 s and switch loop on (alpha 1). At the end, track 0 restarts
        // below 5 s and playedCounter grows. Loop then reads off again (alpha 0.3), so the next
        // end moves on to track 1.
        val count = global.playedCounter
        seekPlaying(55_000)
        click(R.id.loopBtn)
        assertEquals(1f, activity.findViewById<View>(R.id.loopBtn).alpha)
        assertTrue(AppHost.idleUntil(30_000) { global.playedCounter > count && playing(0) && player.currentPosition < 5_000 })
        assertEquals(0.3f, activity.findViewById<View>(R.id.loopBtn).alpha)
        seekPlaying(55_000)
        assertTrue(AppHost.idleUntil(30_000) { playing(1) })
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        // The activity is recreated first, and the notification actions must still work
        // afterwards. As the checks below show, index 2 moves to the next track, index 0 to the
        // previous one, and index 1 toggles play.
        activity = launched.recreate().get()
        notification().actions[2].actionIntent.send()
        assertTrue(AppHost.idleUntil { playing(1) })
        assertEquals(musics[1].title, shadowOf(notification()).contentTitle)
        notification().actions[0].actionIntent.send()
        assertTrue(AppHost.idleUntil { playing(0) })
        notification().actions[1].actionIntent.send()
        assertTrue(AppHost.idleUntil { !global.isPlayingMusic.value!! && !player.playWhenReady })
        notification().actions[1].actionIntent.send()
        assertTrue(AppHost.idleUntil { global.isPlayingMusic.value!! && player.isPlaying })
    }

    @Test
    fun guestIsStoppedFromTheFourthTrackAfter20Seconds() {
        val seen = mutableListOf<Triple<String, Long, Boolean>>()
        // On every time update, samples the track id, the second component of remainingTime in
        // whole seconds, and playWhenReady. After seeking to 21 000 it reaches 22, so this value
        // grows as the track plays.
        manager.remainingTime.observeForever { seen += Triple(global.runningMusic.value!!.id, it.second / 1000, player.playWhenReady) }
        tap(1)
        tap(2)
        assertTrue(AppHost.idleUntil { playing(2) })
        seekPlaying(21_000)
        assertTrue(AppHost.idleUntil { Triple(musics[2].id, 22L, true) in seen })
        assertEquals(listOf<String>(), started())

        tap(3)
        assertTrue(AppHost.idleUntil { playing(3) })
        seekPlaying(20_000)
        assertTrue(seen.toString(), AppHost.idleUntil { RegistrationActivity::class.java.name in started() })
        assertEquals(4, global.playedCounter)
        // The last sample before the stop is at 21 s with playWhenReady already false.
        assertTrue(seen.toString(), Triple(musics[3].id, 20L, true) in seen && seen.last() == Triple(musics[3].id, 21L, false))
        assertFalse(global.isPlayingMusic.value!! || player.playWhenReady)

        // After signing in, toggling resumes the same track past 20 s and no other activity is
        // started.
        signIn()
        val count = seen.size
        click(R.id.togglePlayingBtn)
        assertTrue(AppHost.idleUntil { seen.size > count + 1 })
        assertTrue(seen.drop(count).all { it.first == musics[3].id && it.second > 20 && it.third })
        assertEquals(listOf<String>(), started())
    }

    @Test
    fun nextAndPreviousStopAtTheEndsOfTheRunningPlaylist() {
        // previous on the first track stays there. Twenty presses of next stop on the last track
        // instead of wrapping around.
        click(R.id.previousBtn)
        assertEquals(global.runningPlaylist.value!!.musics.first(), global.runningMusic.value)
        repeat(20) { click(R.id.nextBtn) }
        assertEquals(global.runningPlaylist.value!!.musics.last(), global.runningMusic.value)
    }

    @Test
    fun toggleAndSeekAreIgnoredWhileLoadingThenSeekMoves() {
        // After a pause, tapping row 1 puts the player into loading. While it loads, toggle and
        // seek change nothing: it stays paused near 0. Once the track is loaded, seeking works
        // again.
        click(R.id.togglePlayingBtn)
        tap(1)
        assertTrue(global.isLoadingMusic.value!!)
        click(R.id.togglePlayingBtn)
        seek(30_000)
        assertFalse(player.playWhenReady)
        assertTrue(player.currentPosition < 1_000)
        assertTrue(AppHost.idleUntil { playing(1) })
        seekPlaying(30_000)
    }

    @Test
    fun unknownOrMissingActionIsIgnoredAndNonJsonThrows() {
        val receiver = ActionReceiver()
        receiver.onReceive(activity, Intent().putExtra("action", """{"first":"STOP","second":false}"""))
        receiver.onReceive(activity, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(playing(0))
        assertEquals(1, played.size)
        assertThrows(JsonSyntaxException::class.java) { receiver.onReceive(activity, Intent().putExtra("action", "next")) }
    }
}
