package com.soltelix.labscapture

// Decides whether the capture bar carries anything. A healthy notice shows no
// message; only a notice that wants attention shows the bar.
object SonyNoticeLayout {
    // True when the notice is not healthy and so has something to show.
    fun showMessage(notice: SonyNotice): Boolean = !notice.healthy

    // No notice, or a healthy one, keeps the capture bar hidden.
    fun showOnCaptureBar(notice: SonyNotice?): Boolean = notice != null && showMessage(notice)
}
