package com.soltelix.labscapture

import java.security.SecureRandom
import java.util.Base64

/**
 * Group tokens: 32 random bytes from [SecureRandom], base64url-unpadded —
 * 43 characters of `[A-Za-z0-9_-]`.
 */
object GroupToken {
    /**
     * 32 bytes are 256 bits; at 6 bits per character that is 42.67, rounded up to 43.
     */
    const val LENGTH = 43  // ceil(32 * 4 / 3) unpadded base64url

    fun mint(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // The URL alphabet and no padding keep tokens to the characters isWellFormed accepts.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Shape check: [LENGTH] characters, all from the base64url alphabet. */
    fun isWellFormed(token: String): Boolean =
        token.length == LENGTH &&
            token.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

    private val random = SecureRandom()
}
