package com.soltelix.labscapture

/** The print's surface, as the printer's overcoat setting. */
enum class DnpFinish(val overcoat: Int) {
    GLOSSY(DnpTuning.OVERCOAT_GLOSSY),
    MATTE(DnpTuning.OVERCOAT_MATTE),
}
