/*
 * Holds fixed networking values: the API base URL, a login and password pair, and web addresses
 * for the home, sign-up and password pages.
 */
package com.obvizo.torahboxmusic.application.constants

object Constants {

    object Networking {

        const val baseURL = "https://api.music-app.example/"
        const val authLogin = "music"
        const val authPassword = "AUTH_PASSWORD_PLACEHOLDER"

        const val torahBoxHomeURL = "https://www.music-app.example/"
        const val inscriptionURL = "https://www.music-app.example/compte/inscription?utm_source=app_music_ios"
        const val forgetPasswordURL = "https://www.music-app.example/compte/password"
    }
}
