/*
 * On each USB broadcast, resets the permission-request state so a later connection may prompt
 * again, and logs the last dotted segment of the action.
 */
package com.soltelix.labscapture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UsbPrintBoxWatchAttachAndDetachReceiverClosure(private val box: UsbPrintBox) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        box.permissionAsk.reset()
        val tail = intent?.action?.substringAfterLast('.')
        box.diag("USB ${tail}, will ask for permission again if needed")
    }
}
