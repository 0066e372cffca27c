package com.obvizo.torahboxmusic.services.networking.models

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every server answer: a code of 0 means success, and data may be null either way.
 */
data class ServerResponse<T>(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: T?
)
