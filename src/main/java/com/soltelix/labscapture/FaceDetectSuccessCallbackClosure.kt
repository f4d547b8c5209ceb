/*
 * Adapts a plain function into a Tasks API success listener, passing the result through unchanged.
 */
package com.soltelix.labscapture

import com.google.android.gms.tasks.OnSuccessListener

internal class FaceDetectSuccessCallbackClosure(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(o: Any?) {
        function(o)
    }
}
