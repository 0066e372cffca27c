/*
 * Robolectric tests of account rules: sign-in field checks and server error messages, a favorite
 * toggle that flips at once and is reverted when the server rejects the user key, the JSON form of
 * the favorite flag, and the cases where the repository returns no favorite ids. setUp gives each
 * test a fresh stub server and fresh providers. tearDown clears the stored user before ending the
 * process, so a sign-in does not carry over into the next test.
 */
package com.obvizo.torahboxmusic

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obvizo.torahboxmusic.application.utils.DependencyFactory
import com.obvizo.torahboxmusic.features.globalcontroller.GlobalController
import com.obvizo.torahboxmusic.features.playmusic.selectedplaylist.SelectedPlaylistViewModel
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.category.Author
import com.obvizo.torahboxmusic.models.category.Category
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.models.user.User
import com.obvizo.torahboxmusic.models.user.UserRepository
import com.obvizo.torahboxmusic.services.sharedpreference.PrefsHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private lateinit var server: StubServer
    /**
     * The stub server knows this user as id 7001. Tests copy it with key "expired" to get a user
     * the server rejects.
     */
    private val user = User("7001", "k7001-a3f9", "David", "Levy", "david.levy@example.com")

    @Before
    fun setUp() {
        server = AppHost.startServer()
        AppHost.createProviders()
    }

    @After
    fun tearDown() {
        PrefsHelper.user = null
        AppHost.endProcess(server)
    }

    /**
     * True when this view, or any view below it, is a TextView showing exactly text. It walks the
     * whole tree depth first, so a server message is found wherever the screen places it.
     */
    private fun View.shows(text: String): Boolean = this is TextView && this.text.toString() == text ||
        this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) }

    @Test
    fun signInChecksBothFieldsThenShowsTheServerMessage() {
        val screen = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        val email = screen.findViewById<EditText>(R.id.emailEdt)
        val password = screen.findViewById<EditText>(R.id.passwordEdt)
        val connect = screen.findViewById<View>(R.id.connectBtn)

        // With both fields empty, one click sets both field errors, not only the first.
        connect.performClick()
        assertEquals(screen.getString(R.string.enterEmail), email.error)
        assertEquals(screen.getString(R.string.enterPassword), password.error)

        // A known email with a wrong password and an unknown email each show their own server
        // message somewhere on the screen.
        for ((mail, message) in listOf("david.levy@example.com" to "Mot de passe incorrect", "x@example.com" to "Adresse e-mail inconnue")) {
            email.setText(mail)
            password.setText("wrong")
            connect.performClick()
            assertTrue(AppHost.idleUntil { screen.window.decorView.shows(message) })
        }
        // Failed sign-ins keep the screen open and store no user.
        assertFalse(screen.isFinishing)
        assertNull(PrefsHelper.user)
    }

    @Test
    fun favoriteChangeFlipsAtOnceAndIsRevertedWithServerMessage() {
        AppHost.launchMain()
        val global = DependencyFactory.container.resolve(GlobalController::class.java)
        assertTrue(AppHost.idleUntil { global.categories.value != null })
        PrefsHelper.user = user.copy(key = "expired")
        val viewModel = DependencyFactory.container.resolve(SelectedPlaylistViewModel::class.java)
        // categories are fetched once per launch: a reload of the discover list can't replace the author
        val author = global.categories.value!!.authors.first { !it.isFavorite }

        // The server answers once the call has returned, as it does over a real network.
        synchronized(server) {
            // The assertion runs before any answer arrives, so it sees the flag the call set
            // itself: true for an author that started out not favorite.
            viewModel.addOrRemoveFromFavorite(author)
            assertTrue(author.isFavorite)
        }
        // Once the rejection comes back, its message is exposed through errorMsg and the flag goes
        // back to false. The server's author favorites are still only 202.
        assertTrue(AppHost.idleUntil { viewModel.errorMsg.value != null })
        assertEquals("Utilisateur non reconnu", viewModel.errorMsg.value)
        assertFalse(author.isFavorite)
        assertEquals(listOf("202"), server.favorites("7001", "authors"))
    }

    @Test
    fun favoriteFlagIsOneOrTwo() {
        val gson = Gson()
        // favoris is a string. "1" reads as favorite, while "2" and an empty string both read as
        // not favorite.
        val music = gson.fromJson("""{"id":"1","favoris":"1"}""", Music::class.java)
        val author = gson.fromJson("""{"id":"2","favoris":"2"}""", Author::class.java)
        val category = gson.fromJson("""{"id":"3","favoris":""}""", Category::class.java)
        assertEquals(listOf(true, false, false), listOf(music, author, category).map { it.isFavorite })

        // Serializing writes "1" for true and "2" for false, so the category that came in with an
        // empty string goes out as "2".
        music.isFavorite = false
        author.isFavorite = true
        category.isFavorite = false
        assertEquals(listOf("2", "1", "2"), listOf(music, author, category).map {
            JsonParser.parseString(gson.toJson(it)).asJsonObject["favoris"].asString
        })
    }

    @Test
    fun allFavoriteIdsAreNullWithoutUserOrWhenARequestFails() = runBlocking {
        val repository = DependencyFactory.container.resolve(UserRepository::class.java)
        // With no stored user the result is null, not empty lists.
        assertNull(repository.getAllFavoritesID())

        PrefsHelper.user = user
        // The Triple holds music ids, then category ids, then author ids, matching the flags set
        // in AccountTest.
        assertEquals(Triple(listOf("103"), listOf("402"), listOf("202")), repository.getAllFavoritesID())
        // A rejected key and an unreachable server both give null rather than a partial result.
        PrefsHelper.user = user.copy(key = "expired")
        assertNull(repository.getAllFavoritesID())
        PrefsHelper.user = user
        server.stop()
        assertNull(repository.getAllFavoritesID())
    }
}
