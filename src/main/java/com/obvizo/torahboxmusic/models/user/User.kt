/*
 * Holds an account's id, key, names and mail address, read by Gson from the snake-case user_ JSON
 * fields.
 */
package com.obvizo.torahboxmusic.models.user

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("user_id") val id: String,
        @SerializedName("user_key") val key: String,
        @SerializedName("user_first_name") val firstName: String,
        @SerializedName("user_last_name") val lastName: String,
        @SerializedName("user_mail") val email: String
)
