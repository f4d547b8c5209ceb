package com.soltelix.labscapture

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

object ReferenceService {
    /** Reference rows this photo belongs to; null without a client or photo id,
     *  on timeout, or when the call fails. */
    suspend fun impact(photoId: String?, client: ApiClient?, timeoutMs: Long = 2000L): List<ReferenceImpactRow>? {
        if (client == null || photoId.isNullOrEmpty()) return null
        return try {
            // The client is given timeoutMs and the outer limit adds 1000 ms, so with the default
            // 2000 the call is abandoned at 3000 ms and yields null.
            withTimeoutOrNull(1000 + timeoutMs) {
                client.referenceImpact(photoId, timeoutMs.toInt())
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not turned into a null result.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    suspend fun promote(spotId: String?, personId: String?, client: ApiClient?): ReferencePromoteResult {
        if (client == null) return ReferencePromoteResult.NeedsConnection
        return client.useAsReference(spotId, personId)
    }
}
