/*
 * The start command's launcher (README): starts the stand-in server, then the app from its manifest
 * with MainActivity launched under Robolectric, the host here, doing only the host's part
 * (AppHost), and prints what the main screen shows and the running track. Run by `mvn -B test -Dtest=StartApp`.
 */
package stubhost

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {

    @Test
    fun start() {
        val server = AppHost.startServer()
        AppHost.createProviders()
        val activity = AppHost.launchMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val ad = activity.findViewById<ImageView>(R.id.adImageView)
        val global = DependencyFactory.container.resolve(GlobalController::class.java)
        AppHost.idleUntil { list.childCount > 0 && ad.drawable != null && global.isPlayingMusic.value!! }

        println("Server: ${server.url()}")
        println("Playlist: ${activity.findViewById<TextView>(R.id.playlistTitleTxt).text}")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  ${row.findViewById<TextView>(R.id.titleTxt).text} - ${row.findViewById<TextView>(R.id.authorTxt).text}")
        }
        println("Ad image loaded: ${ad.drawable != null}")
        println("Running track: ${global.runningMusic.value?.title} - playing: ${global.isPlayingMusic.value}")
        AppHost.endProcess(server)
    }
}
