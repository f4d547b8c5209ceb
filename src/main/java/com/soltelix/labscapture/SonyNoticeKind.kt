package com.soltelix.labscapture

// What the camera was doing, for a notice to react to.
enum class SonyNoticeKind {
    /**
     * SonyNotice.healthy tests for this kind alone, so any added kind will show a message.
     */
    READY,           // nothing to say
    CARD_READING,    // card connected, still being read
    /**
     * The only kind whose notices are built with canImport set.
     */
    CARD_CATCH_UP,   // photos on the card not yet in the event
    CARD_ALL_IN,     // the card's photos are already in
    CARD_CHECKED,    // the card scan stopped at a cap
    CARD_EMPTY,      // no photos on the card, or the card looks to be in the wrong slot
    CARD_IMPORTING,  // import from the card in progress
    CARD_DONE,       // import from the card just finished
    NO_ANSWER,       // the camera did not answer the handshake
    SAVE_PC_ONLY,    // camera saves to the PC only
    SAVE_OTHER,      // camera uses another save setting
    SAVE_UNREADABLE, // camera's save setting could not be read
    RAW_ONLY,        // photos arrive as RAW only
    INCOMPLETE,      // incomplete transfer
    NOT_SAVED,       // photos that were not saved
    QUEUE_LEFT,      // photos still queued
    LEFT_ON_CAMERA,  // photos left on the camera
    HEIF,            // HEIF photos were dropped
}
