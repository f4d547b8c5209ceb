package com.soltelix.labscapture

/**
 * Which server call an op performs.
 */
enum class OpKind {
    UPLOAD,
    SPOT,
    DELETE,
    /**
     * This op is put at the front of the queue, ahead of ops that reference its event.
     */
    CREATE_EVENT,
    MOVE,
    GROUP,
    MANUAL_SHARE,
}
