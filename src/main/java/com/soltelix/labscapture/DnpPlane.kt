package com.soltelix.labscapture

/** A colour plane and the command argument that names it. */
enum class DnpPlane(val commandArg: String) {
    /**
     * commandArg is the plane's name as written into a command argument.
     */
    Y("YPLANE"),
    M("MPLANE"),
    C("CPLANE"),
}
