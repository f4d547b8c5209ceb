// Starts the stand-in LabServer alone (see README): --port N (0 = any free one), --keys k1,k2 (the device
// keys it knows) and --data DIR (its folder).
package labserver

import java.io.File

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val keys = opts["keys"].orEmpty().split(',').filter { it.isNotBlank() }
    val server = LabServer(LabStore(File(opts["data"] ?: "target/lab-server")), keys, opts["port"]?.toInt() ?: 0).start()
    println("lab server on ${server.url} (${keys.size} device key(s), data in ${server.store.dir.absolutePath})")
}
