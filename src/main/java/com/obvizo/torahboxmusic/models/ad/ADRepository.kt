/*
 * Fetches the ad from the service, turning any exception into null so that callers simply show no
 * ad.
 */
package com.obvizo.torahboxmusic.models.ad

import com.obvizo.torahboxmusic.services.networking.TorahBoxService

class ADRepository(private val networking: TorahBoxService) {
    suspend fun getAD(): AD? = try {
        networking.getAD()
    } catch (e: Exception) {
        null
    }
}
