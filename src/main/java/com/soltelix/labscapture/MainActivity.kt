package com.soltelix.labscapture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tlog.installCrashRecorder(applicationContext)
        setContent { App() }
    }
}
