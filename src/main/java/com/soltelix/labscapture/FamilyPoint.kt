/*
 * Holds an x, y pair of doubles and maps it to and from JSON; fromJson reads a missing or
 * non-numeric coordinate as 0.0.
 */
package com.soltelix.labscapture

import org.json.JSONObject

data class FamilyPoint(val x: Double, val y: Double) {
    fun toJson(): JSONObject = JSONObject().put("x", x).put("y", y)

    companion object {
        fun fromJson(o: JSONObject): FamilyPoint =
            FamilyPoint(o.optDouble("x", 0.0), o.optDouble("y", 0.0))
    }
}
