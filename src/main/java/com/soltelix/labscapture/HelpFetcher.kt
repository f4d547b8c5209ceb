package com.soltelix.labscapture

import java.io.IOException

/**
 * Where the Help bytes come from, fetched by path.
 */
interface HelpFetcher {
    /** @throws java.io.IOException when [path] cannot be fetched. */
    @Throws(IOException::class)
    fun get(path: String): ByteArray
}
