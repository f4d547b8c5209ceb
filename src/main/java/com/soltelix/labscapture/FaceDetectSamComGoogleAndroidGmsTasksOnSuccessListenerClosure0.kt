package com.soltelix.labscapture

import com.google.android.gms.tasks.OnSuccessListener

internal class FaceDetectSamComGoogleAndroidGmsTasksOnSuccessListenerClosure0(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(o: Any?) {
        function(o)
    }
}
