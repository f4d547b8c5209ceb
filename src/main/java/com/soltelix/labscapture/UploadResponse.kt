/*
 * Carries an upload's photo id, content hash and deduped flag.
 */
package com.soltelix.labscapture

data class UploadResponse(val photoId: String, val contentHash: String, val deduped: Boolean)
