package com.soltelix.labscapture

/** Compares identity keys when both snapshots have one, else camera names. */
internal fun sameKey(a: CameraSnapshot, b: CameraSnapshot): Boolean =
    (if (a.identityKey != null && b.identityKey != null) a.identityKey == b.identityKey
     else a.cameraName == b.cameraName)
