package com.soltelix.labscapture.redesign

class RedesignGenerated {
    data class HeroRule(val id: String, val word: String, val tone: String, val whenAll: List<String>, val lines: List<Block>)
    data class Screen(val before: List<Block>, val branches: List<Branch>, val after: List<Block>)
    sealed class Text {
        data class Plain(val text: String) : Text()

        /** Text with a singular ("one") and a plural ("other") form. */
        data class Plural(val one: String, val other: String) : Text()
    }

    object Tokens {
        const val badWordHoldSeconds = 2.0
        const val grabHandleHeight = 5.0
        const val grabHandleWidth = 40.0
        const val heroGrowthCap = 1.6
        const val toneCrossFadeMs = 200.0
        val colorsLight: Map<String, Long> = mapOf("badBg" to 0xfffde9e9, "badFill" to 0xffb3261e, "badLine" to 0xffe49a9a, "badText" to 0xff8f1218, "bg" to 0xfff4f7f9, "busyBg" to 0xffe7eefb, "busyLine" to 0xffa9bfe8, "busyText" to 0xff1d3f8f, "focus" to 0xff04535c, "infoBg" to 0xffeef1f6, "infoLine" to 0xffb6c2d6, "infoText" to 0xff26395e, "line" to 0xffcfd9e0, "okBg" to 0xffe1f3f4, "okLine" to 0xff9fd9de, "onFill" to 0xffffffff, "quiet" to 0xff3d4b55, "scrim" to 0x800f1c26, "surface" to 0xffffffff, "surface2" to 0xffe9eff2, "swline" to 0xff5d6f7c, "teal" to 0xff0ea5b4, "tealFill" to 0xff087d8a, "tealText" to 0xff04535c, "text" to 0xff0f1c26, "warnBg" to 0xfffff2dc, "warnFill" to 0xfff2a516, "warnLine" to 0xffe9b964, "warnText" to 0xff6b3800)
        val colorsDark: Map<String, Long> = mapOf("badBg" to 0xff3a1416, "badFill" to 0xffb3261e, "badLine" to 0xff8e3236, "badText" to 0xffffb0ad, "bg" to 0xff0b151c, "busyBg" to 0xff18263f, "busyLine" to 0xff3a5a96, "busyText" to 0xffb5cbff, "focus" to 0xff79d9e2, "infoBg" to 0xff19212e, "infoLine" to 0xff3c4b66, "infoText" to 0xffc9d6f0, "line" to 0xff304451, "okBg" to 0xff103038, "okLine" to 0xff2a6b75, "onFill" to 0xffffffff, "quiet" to 0xffb9c6ce, "scrim" to 0x9e000000, "surface" to 0xff13212b, "surface2" to 0xff1c2d39, "swline" to 0xff8fa3b1, "teal" to 0xff0ea5b4, "tealFill" to 0xff087d8a, "tealText" to 0xff79d9e2, "text" to 0xfff1f5f7, "warnBg" to 0xff33240e, "warnFill" to 0xfff2a516, "warnLine" to 0xff8a611d, "warnText" to 0xffffcf7d)
        val tones: Map<String, Map<String, String>> = mapOf("bad" to mapOf("bg" to "badBg", "line" to "badLine", "text" to "badText"), "busy" to mapOf("bg" to "busyBg", "line" to "busyLine", "text" to "busyText"), "info" to mapOf("bg" to "infoBg", "line" to "infoLine", "text" to "infoText"), "ok" to mapOf("bg" to "okBg", "line" to "okLine", "text" to "text"), "wait" to mapOf("bg" to "warnBg", "line" to "warnLine", "text" to "warnText"), "warn" to mapOf("bg" to "warnBg", "line" to "warnLine", "text" to "warnText"))
        val radii: Map<String, Double> = mapOf("button" to 15.0, "card" to 18.0, "chip" to 999.0, "choice" to 16.0, "grabHandle" to 3.0, "hero" to 22.0, "sheetTop" to 24.0, "toast" to 14.0)
        val spacing: Map<String, Double> = mapOf("heroGap" to 10.0, "heroPadding" to 16.0, "pageMargin" to 16.0, "settingsRowMin" to 58.0, "settingsRowPad" to 8.0, "settingsRowPadSide" to 14.0, "sheetPadBottom" to 30.0, "sheetPadSide" to 16.0, "sheetPadTop" to 10.0, "stackGap" to 12.0)
        val tapTargets: Map<String, Double> = mapOf("button" to 54.0, "buttonBig" to 60.0, "choice" to 64.0, "link" to 48.0, "minimumAndroid" to 48.0, "minimumIos" to 44.0)
        val borders: Map<String, Double> = mapOf("card" to 1.0, "hero" to 2.0)
        val type = mapOf("body" to TypeStyle(16.0, 500, 1.35, 0.0), "button" to TypeStyle(17.0, 800, 0.0, 0.0), "buttonBig" to TypeStyle(18.0, 800, 0.0, 0.0), "choiceDetail" to TypeStyle(14.5, 500, 0.0, 0.0), "choiceTitle" to TypeStyle(17.0, 700, 0.0, 0.0), "heroWord" to TypeStyle(28.0, 800, 1.08, -0.01), "screenTitle" to TypeStyle(26.0, 800, 0.0, 0.0), "settingsHint" to TypeStyle(14.5, 500, 0.0, 0.0), "settingsLabel" to TypeStyle(17.0, 600, 0.0, 0.0), "settingsValue" to TypeStyle(15.0, 600, 0.0, 0.0), "sheetTitle" to TypeStyle(21.0, 800, 0.0, 0.0), "small" to TypeStyle(14.0, 500, 0.0, 0.0), "statusLine" to TypeStyle(15.5, 700, 0.0, 0.0), "toolbarLabel" to TypeStyle(14.0, 800, 0.0, 0.0))
        val fontFiles: List<String> = listOf("manrope_medium", "manrope_semibold", "manrope_bold", "manrope_extrabold")
        val icons: Map<String, String> = mapOf("bad" to "report", "bag" to "shopping_bag", "camera" to "photo_camera", "check" to "check_circle", "chevron" to "chevron_right", "clock" to "schedule", "gear" to "settings", "help" to "help", "info" to "info", "phone" to "smartphone", "plug" to "power", "upload" to "arrow_circle_up", "warn" to "warning", "wifi" to "wifi")
        val heroIcons: Map<String, String> = mapOf("w.choose" to "info", "w.clock" to "clock", "w.nocam" to "plug", "w.notanswering" to "bad", "w.nowifi1" to "wifi", "w.offline" to "warn", "w.ok" to "check", "w.raw" to "bad", "w.sendfail" to "bad", "w.sending" to "upload", "w.test" to "camera", "w.unplugged" to "plug", "w.working" to "info")
        val heroCountKeys: List<String> = listOf("c.online", "c.since", "l.lastarr", "r.unsent", "x.failedn")
        data class TypeStyle(val size: Double, val weight: Int, val lineHeight: Double, val tracking: Double)
    }
}
