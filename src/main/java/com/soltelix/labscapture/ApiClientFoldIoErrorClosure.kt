package com.soltelix.labscapture

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Run a call against [ApiClient], folding the raw [IOException] it throws into
 * [ApiError.Transport].
 *
 * [ApiError] itself passes through untouched.
 */
internal class ApiClientFoldIoErrorClosure<T>(
    private val block: () -> T,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T = try {
        block()
    } catch (e: ApiError) {
        // Caught before IOException, so an ApiError always reaches the caller as it is and is
        // never wrapped in Transport.
        throw e
    } catch (e: IOException) {
        throw ApiError.Transport(e)
    }
}
