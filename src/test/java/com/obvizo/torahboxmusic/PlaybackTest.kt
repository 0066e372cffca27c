package com.obvizo.torahboxmusic

import android.app.NotificationManager
import android.content.Context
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubhost.AppHost
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PlaybackTest {
    private lateinit var server: StubServer
    private lateinit var activity: MainActivity
    private lateinit var global: GlobalController
    private lateinit var manager: MediaPlayerManager
    private lateinit var player: SimpleExoPlayer
    private lateinit var musics: List<Music>
    private var pauseOnPlay = true
    private val played = mutableListOf<String>()

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        AppHost.createStartedServices()
        activity = controller.start().postCreate(null).resume().visible().get()
        global = DependencyFactory.container.resolve(GlobalController::class.java)
        manager = DependencyFactory.container.resolve(MediaPlayerManager::class.java)
        player = manager.mediaPlayer
        global.isPlayingMusic.observeForever { playing ->
            if (playing) played += global.runningMusic.value!!.let { "${it.id} ${player.currentMediaItem?.playbackProperties?.uri}" }
            if (playing && pauseOnPlay) click(R.id.togglePlayingBtn)
        }
        val ok = idleUntil { played.size == 1 && list().childCount == 5 }
        assertTrue(ok)
        musics = global.selectedPlaylist.value!!.musics
        assertEquals(musics, global.runningPlaylist.value!!.musics)
        list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { !global.isLoadingMusic.value!! && global.runningMusic.value == musics[0] && !player.playWhenReady })
        played.clear()
    }

    @After
    fun tearDown() = AppHost.endProcess(server)

    private fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            if (condition()) return true
            Thread.sleep(2)
        }
        return false
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun key(m: Music) = "${m.id} ${m.mp3URL}"
    private fun notification() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    private fun startRow(i: Int) {
        val count = played.size
        list().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        assertTrue(idleUntil { played.size > count })
        assertEquals(key(musics[i]), played.last())
    }

    private fun seek(ms: Int) {
        val bar = activity.findViewById<SeekBar>(R.id.remainingTimeBar)
        manager.remainingTime.value = Triple("", 0L, 2000L)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = ms
        listener.onStopTrackingTouch(bar)
    }

    private fun signIn() {
        var done = false
        GlobalScope.launch(Dispatchers.Main) {
            DependencyFactory.container.resolve(UserRepository::class.java).loginWith("david.levy@example.com", "Shalom2024")
            done = true
        }
        assertTrue(idleUntil { done })
    }

    private fun nextStarted() = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun tappedRowPlaysWithProgressNotificationAndLog() {
        signIn()
        pauseOnPlay = false
        val bar = activity.findViewById<SeekBar>(R.id.remainingTimeBar)
        val shown = mutableListOf<String>()
        manager.remainingTime.observeForever {
            if (global.runningMusic.value == musics[2])
                shown += "${bar.progress}/${bar.max} ${text(R.id.remainingTimeTxt)} ${shadowOf(notification()).contentTitle}"
        }
        list().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(musics[2], global.runningMusic.value)
        assertEquals(musics[2].title, text(R.id.musicTitleTxt))
        assertEquals(musics[2].author, text(R.id.authorNameTxt))
        assertTrue(idleUntil { key(musics[2]) in played && musics[2].id in server.logs("7001") })
        println("SHOWN $shown $played")
        assertTrue(shown.contains("2000/2000 0:02 / 0:02 ${musics[2].title}"))
    }

    @Test
    fun controlBarTogglesMovesAndLoops() {
        pauseOnPlay = false
        click(R.id.togglePlayingBtn)
        assertTrue(global.isPlayingMusic.value!! && player.playWhenReady)
        click(R.id.togglePlayingBtn)
        assertFalse(global.isPlayingMusic.value!! || player.playWhenReady)
        pauseOnPlay = true
        played.clear()

        click(R.id.nextBtn)
        assertEquals(musics[1], global.runningMusic.value)
        assertTrue(idleUntil { played.size == 1 })
        click(R.id.previousBtn)
        assertEquals(musics[0], global.runningMusic.value)
        assertTrue(idleUntil { played.size == 2 })
        assertEquals(listOf(key(musics[1]), key(musics[0])), played)

        played.clear()

        click(R.id.loopBtn)
        assertEquals(1f, activity.findViewById<View>(R.id.loopBtn).alpha)
        pauseOnPlay = false
        click(R.id.togglePlayingBtn)
        assertTrue(played.toString(), idleUntil { played.size >= 3 })
        assertEquals(listOf(key(musics[0]), key(musics[0]), key(musics[1])), played.subList(0, 3))
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        notification().actions[2].actionIntent.send()
        assertTrue(idleUntil { played.size == 1 })
        assertEquals(key(musics[1]), played[0])
        assertEquals(musics[1].title, shadowOf(notification()).contentTitle)
        notification().actions[0].actionIntent.send()
        assertTrue(idleUntil { global.runningMusic.value == musics[0] })
        assertTrue(idleUntil { played.size == 2 })
        pauseOnPlay = false
        notification().actions[1].actionIntent.send()
        assertTrue(idleUntil { played.size == 3 })
        assertEquals(played[1], played[2])
    }

    @Test
    fun guestIsStoppedFromTheFourthTrackAfter20Seconds() {
        (1..3).forEach { if (global.playedCounter < 3) startRow(it) }
        pauseOnPlay = false
        global.isPlayingMusic.observeForever { if (it) manager.remainingTime.value = Triple("", 21_000L, 60_000L) }
        list().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertTrue(idleUntil { nextStarted() == RegistrationActivity::class.java.name })
        assertEquals(4, global.playedCounter)
        assertEquals(key(musics[4]), played.last())
        assertFalse(global.isPlayingMusic.value!! || player.playWhenReady)
    }

    @Test
    fun guestGateEdges() {
        (1..3).forEach { if (global.playedCounter < 3) startRow(it) }
        pauseOnPlay = false
        click(R.id.togglePlayingBtn)
        manager.remainingTime.value = Triple("", 21_000L, 60_000L)
        assertTrue(player.playWhenReady)
        click(R.id.togglePlayingBtn)
        pauseOnPlay = true
        startRow(4)
        pauseOnPlay = false
        click(R.id.togglePlayingBtn)
        manager.remainingTime.value = Triple("", 20_999L, 60_000L)
        assertTrue(player.playWhenReady)
        signIn()
        manager.remainingTime.value = Triple("", 21_000L, 60_000L)
        assertTrue(player.playWhenReady)
        assertNull(nextStarted())
    }

    @Test
    fun nextAndPreviousStopAtTheEndsOfTheRunningPlaylist() {
        val running = global.runningPlaylist.value!!.musics
        for ((end, button) in listOf(running.first() to R.id.previousBtn, running.last() to R.id.nextBtn)) {
            list().findViewHolderForAdapterPosition(global.selectedPlaylist.value!!.musics.indexOf(end))!!.itemView.performClick()
            click(button)
            assertEquals(end, global.runningMusic.value)
        }
    }

    @Test
    fun toggleAndSeekAreIgnoredWhileLoadingThenSeekMoves() {
        list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(global.isLoadingMusic.value!!)
        click(R.id.togglePlayingBtn)
        seek(700)
        assertFalse(player.playWhenReady)
        assertEquals(0L, player.currentPosition)
        assertTrue(idleUntil { played.size == 1 })
        seek(700)
        assertEquals(700L, player.currentPosition)
    }

    @Test
    fun unknownOrMissingActionIsIgnoredAndNonJsonThrows() {
        val receiver = ActionReceiver()
        receiver.onReceive(activity, Intent().putExtra("action", """{"first":"STOP","second":false}"""))
        receiver.onReceive(activity, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), played)
        assertFalse(player.playWhenReady)
        assertThrows(JsonSyntaxException::class.java) { receiver.onReceive(activity, Intent().putExtra("action", "next")) }
    }
}
