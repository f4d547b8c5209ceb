// Stand-in for one thing Android's own HttpURLConnection (the platform's OkHttp) does and the JVM's does
// not: send PATCH (ApiClient.movePhoto). The JVM's refuses any method outside a fixed list; allowPatch()
// puts PATCH in that list in place of TRACE, which the app never sends. The host and tests call it once.
package com.android.okhttp

import java.net.HttpURLConnection
import sun.misc.Unsafe

object HttpMethods {
    fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        // After this, TRACE is refused, unlike Android, which accepts both.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
