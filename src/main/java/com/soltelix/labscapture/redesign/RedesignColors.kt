package com.soltelix.labscapture.redesign

import androidx.compose.ui.graphics.Color

/** The shared colour layer, parsed from the generated colour tables. Light and dark
 *  sets are each built lazily on first use. */
class RedesignColors(private val v: Map<String, Color>) {

    /**
     * Throws IllegalStateException for a name the table lacks, so a missing token fails on first
     * read instead of drawing some default colour.
     */
    private operator fun get(name: String): Color =
        v[name] ?: error("missing colour token $name")

    val bg get() = get("bg");            val surface get() = get("surface")
    val surface2 get() = get("surface2"); val text get() = get("text")
    val quiet get() = get("quiet");      val line get() = get("line")
    val swline get() = get("swline");    val focus get() = get("focus")
    val teal get() = get("teal");        val tealFill get() = get("tealFill")
    val tealText get() = get("tealText"); val onFill get() = get("onFill")
    val badFill get() = get("badFill");  val warnFill get() = get("warnFill")
    val scrim get() = get("scrim")

    /** Tone colour set for a tone, from the wire tone→token-name map. */
    fun tone(t: RTone): ToneColors {
        // getValue throws if the tone has no entry; each entry must name bg, line and text tokens.
        val m = RedesignGenerated.Tokens.tones.getValue(t.wire)
        return ToneColors(bg = get(m.getValue("bg")), line = get(m.getValue("line")),
            text = get(m.getValue("text")))
    }

    val names: Set<String> get() = v.keys

    companion object {
        private fun from(m: Map<String, Long>): RedesignColors =
            RedesignColors(m.mapValues { (_, rgba) -> Color(rgba.toInt()) })

        val light: RedesignColors by lazy { from(RedesignGenerated.Tokens.colorsLight) }
        val dark: RedesignColors by lazy { from(RedesignGenerated.Tokens.colorsDark) }
    }
}
