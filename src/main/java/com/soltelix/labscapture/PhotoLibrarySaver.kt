package com.soltelix.labscapture

/**
 * Writes a JPEG into the owner's photo library.
 */
interface PhotoLibrarySaver {

    /**
     * @param jpeg the bytes to write.
     * @param displayName the file's name as the owner sees it.
     */
    suspend fun save(jpeg: ByteArray, displayName: String): LibrarySaveResult
}
