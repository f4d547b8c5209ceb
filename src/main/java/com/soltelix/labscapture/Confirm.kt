/*
 * Models the debug actions that wait on the operator's confirmation before running. Each subtype
 * fixes the dialog title and body through the sealed base constructor, so a `when` over Confirm
 * covers every case. Try builds its title and body from a NikonExperiments candidate, adding its
 * request text after a fixed warning. The three session objects carry fixed text only.
 */
package com.soltelix.labscapture

/**
 * A debug action waiting on the operator's confirmation. Title/body are
 * rendered as the dialog.
 */
sealed class Confirm(val title: String, val body: String) {
    /** A candidate from [NikonExperiments]; running it sends the
     *  candidate's request. */
    class Try(val candidate: NikonExperiments.Candidate) :
        Confirm(
            candidate.title,
            "This sends one command to your camera. If the camera " +
                "screen or behaviour changes, turn the camera off and on " +
                "to undo it.\n\nExactly what is sent:\n" +
                candidate.requestText
        )

    /**
     * Each data object is a singleton whose toString is its own name.
     */
    data object CloseSession : Confirm(
        "Close the session",
        "This closes the PTP session on the camera but keeps the USB " +
            "cable connected. Normal photo import pauses until you tap " +
            "Back to normal. If the camera behaves oddly, turn it off " +
            "and on."
    )

    data object NoSession : Confirm(
        "Connect without a session",
        "This disconnects and reconnects the camera WITHOUT opening a " +
            "PTP session (nothing is read or written). Normal photo " +
            "import is off until you tap Back to normal."
    )

    data object ReopenSession : Confirm(
        "Re-open the session",
        "This sends OpenSession (0x1002) to the camera. Normal photo " +
            "import stays paused until you tap Back to normal."
    )
}
