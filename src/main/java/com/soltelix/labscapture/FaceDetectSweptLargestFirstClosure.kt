package com.soltelix.labscapture

/** Orders detected faces by box area, largest first. */
class FaceDetectSweptLargestFirstClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as DetectedFace).box.area, (a as DetectedFace).box.area)
    }
}
