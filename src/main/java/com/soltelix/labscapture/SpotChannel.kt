package com.soltelix.labscapture

import androidx.compose.ui.text.input.KeyboardType

/**
 * How a guardian gets the spot request: a text message to a phone number, or an email.
 */
enum class SpotChannel {
    PHONE,
    EMAIL;

    /**
     * PHONE gets the phone keypad; every other channel gets the email keyboard and placeholder.
     */
    val keyboard: KeyboardType
        get() = if (this == PHONE) KeyboardType.Phone else KeyboardType.Email

    val placeholder: String
        get() = if (this == PHONE) ContactInput.PHONE_PLACEHOLDER else ContactInput.EMAIL_PLACEHOLDER

    companion object
}
