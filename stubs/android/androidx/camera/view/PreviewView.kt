// Stand-in for CameraX's PreviewView (camera-view needs the phone's camera): a plain View that hands
// out a surface provider; the stand-in camera draws no live picture into it.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
