/*
 * Stand-in for the device's part when the app runs under Robolectric (its host here): Robolectric
 * lists the manifest's content providers without creating them and records startService without
 * creating the service, so this does both, as Android would. It also starts the stand-in server
 * and points the app at it through the app.server setting, and moves the main looper's fake
 * clock while real threads (HTTP, the player) work.
 */
package stubhost

import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.firebase.provider.FirebaseInitProvider
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.application.utils.DependencyInjector
import com.obvizo.torahboxmusic.features.mainactivity.MainActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.time.Duration

object AppHost {
    private const val PACKAGE = "com.obvizo.torahboxmusic"

    /** Starts a fresh stand-in server on a free port and sends the app's requests to it. */
    fun startServer(): StubServer = StubServer(0).also { System.setProperty("app.server", it.url()) }

    /** Creates the content providers that the app's libraries need (Picasso, Firebase). */
    fun createProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "$PACKAGE.com.squareup.picasso")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$PACKAGE.firebaseinitprovider")
    }

    /**
     * Launches MainActivity as the launcher does and creates the service that it started where a
     * device does: once the launch has run, before the main looper handles anything else (visible()
     * runs it, and with it the network's answers).
     */
    fun launchMain(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume()
            .also { createStartedServices() }.visible().topActivityResumed(true)

    /** Creates and starts each service that the app asked to start, as Android does. */
    @Suppress("UNCHECKED_CAST")
    fun createStartedServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: return
            val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1)
        }
    }

    /** Runs the main looper in 20 ms steps of its clock until the condition holds; false on timeout. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    /**
     * The app's process ends between two runs on a device: its container starts again empty and
     * ObserverCenter's notifiers forget their observers and last values.
     */
    fun endProcess(server: StubServer?) {
        server?.stop()
        DependencyFactory.container = DependencyInjector()
        ObserverCenter.javaClass.declaredFields.filter { it.type == Lazy::class.java }.forEach { field ->
            val notifier = (field.apply { isAccessible = true }.get(null) as Lazy<*>).value!!
            notifier.javaClass.getDeclaredField("liveData").apply { isAccessible = true }.set(notifier, MutableLiveData<Any>())
        }
    }
}
