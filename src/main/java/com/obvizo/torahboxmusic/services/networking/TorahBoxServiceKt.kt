/*
 * Runs one API call that returns a ServerResponse and turns it into a ResultWrapper, so callers
 * branch on Success or Error instead of catching exceptions.
 */
package com.obvizo.torahboxmusic.services.networking

import com.obvizo.torahboxmusic.services.networking.models.ServerResponse
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

suspend fun <T : Any> safeCall(apiCall: suspend () -> ServerResponse<T>): ResultWrapper<T> {
    return try {
        val response = apiCall.invoke()
        // A code of 0 is the only success, and its data is kept even when null. For example, code
        // 3 with message "x" becomes Error(3, "x").
        if (response.code == 0) {
            ResultWrapper.Success(response.data)
        } else {
            ResultWrapper.Error(response.code, response.message)
        }
    } catch (throwable: CancellationException) {
        // A cancelled caller stops here instead of handling a false error.
        throw throwable
    } catch (throwable: HttpException) {
        ResultWrapper.Error(throwable.code(), throwable.localizedMessage)
    } catch (throwable: Throwable) {
        // Any non-HTTP failure, such as a parse or IO error, is reported with the fixed code 417
        // and the throwable's message.
        ResultWrapper.Error(417, throwable.localizedMessage)
    }
}
