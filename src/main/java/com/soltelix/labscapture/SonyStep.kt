package com.soltelix.labscapture

/**
 * The steps the Sony remote section offers, with the words they are confirmed with.
 *
 * [confirmWord] is what the confirm button reads.
 */
enum class SonyStep(
    val title: String,
    val confirmWord: String,
    val body: String,
) {
    /**
     * Handshake and Look share the confirm word "Send". Only title and body tell them apart.
     */
    Handshake(
        title = SonyRemoteUi.HANDSHAKE_LABEL,
        confirmWord = "Send",
        body = SonyRemoteUi.HANDSHAKE_CONFIRM,
    ),
    /**
     * The body is always the plain WATCH_CONFIRM. The computer-only warning comes only from
     * SonyRemoteUi.watchConfirm(status).
     */
    Watch(
        title = SonyRemoteUi.WATCH_LABEL,
        confirmWord = "Start",
        body = SonyRemoteUi.WATCH_CONFIRM,
    ),
    Look(
        title = SonyRemoteUi.LOOK_LABEL,
        confirmWord = "Send",
        body = SonyRemoteUi.LOOK_CONFIRM,
    ),
    Download(
        title = SonyRemoteUi.DOWNLOAD_LABEL,
        confirmWord = "Download",
        body = SonyRemoteUi.DOWNLOAD_CONFIRM,
    ),
}
