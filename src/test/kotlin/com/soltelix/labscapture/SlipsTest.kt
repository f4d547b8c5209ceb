package com.soltelix.labscapture

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain slips that gave a wrong result, each pinned by what it must give now. */
class SlipsTest {
    @Test
    fun aDeviceLabelLosesControlCharactersAndItsWhitespaceRunsCollapse() {
        // The bell and newline go, the run between the words becomes one space, and the ends are
        // trimmed.
        assertEquals("Front desk", DeviceLabelRules.sanitize("  Front\u0007 \t desk\n "))
        // With nothing printable left the result is null, not an empty label.
        assertEquals(null, DeviceLabelRules.sanitize(" \u0000 "))
    }

    @Test
    fun aServerFaceKeepsTheBoxTheServerSent() {
        val face = ServerFaceDto.fromJson(
            JSONObject("""{"detection_id":"d1","box":{"x":0.1,"y":0.2,"w":0.3,"h":0.4},"grade":"good","score":7}"""),
        )
        assertEquals(FaceBox(0.1f, 0.2f, 0.3f, 0.4f), face.box)
    }
}
