package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.L10n
import com.soltelix.labscapture.Lang

// Part of RedesignGenerated: the screen layouts, the localized text lookup and the
// Block, Branch and Claim data types. Members declared in other parts that this part uses:
//   val conflicts: List<List<String>>
//   private val stringsEn: Map<String, Text>
//   private val stringsEs: Map<String, Text>
//   private val stringsFr: Map<String, Text>
//   private val stringsPt: Map<String, Text>
//   private val stringsDe: Map<String, Text>
//   val claims: Map<String, Claim>
//   val cut: Set<String>
//   val hero: List<HeroRule>
//   class HeroRule, class Screen, abstract class Text
object RedesignGenerated {

    data class Claim(val family: String, val requires: List<String>, val tags: List<String>)

    /** A block inside a branch: a [key], shown only when every fact here is true. */
    data class Block(val key: String, val whenAll: List<String>)

    /** A branch: shown when every fact in [whenAll] is true, with its blocks in order. */
    data class Branch(val id: String, val whenAll: List<String>, val keys: List<Block>)

    val testedCameras: List<String> = listOf("Canon EOS R6")

    /** Each screen's layout, by screen name. */
    val screens: Map<String, Screen> by lazy {
        mapOf(
            "done" to Screen(
                listOf(Block("en.title", emptyList())),
                listOf(
                    Branch("notDone", listOf("anyPending"), listOf(
                        Block("pk.no", emptyList()),
                        Block("r.unsent", listOf("anyNotOnline")),
                        Block("pk.receiving", listOf("receiving")),
                        Block("pk.waiting", listOf("otherWaiting")),
                    )),
                    Branch("nothing", listOf("!anyPhotos"), listOf(
                        Block("pk.nothing", emptyList()),
                    )),
                    Branch("keep", listOf("allOnline", "keepCard", "!anyPending"), listOf(
                        Block("en.hkeep", emptyList()),
                        Block("en.p", emptyList()),
                        Block("en.1p", emptyList()),
                        Block("en.3keep", emptyList()),
                        Block("en.2", listOf("finishProvenSafe")),
                    )),
                    Branch("safe", listOf("allOnline", "!keepCard", "!anyPending"), listOf(
                        Block("en.h", emptyList()),
                        Block("en.p", emptyList()),
                        Block("en.1p", emptyList()),
                        Block("en.2", listOf("finishProvenSafe")),
                    )),
                ),
                listOf(
                    Block("en.back", emptyList()),
                ),
            ),
            "eventsCard" to Screen(
                emptyList(),
                listOf(
                    Branch("offer", listOf("cableOffer"), listOf(
                        Block("ev.with", emptyList()),
                        Block("src.none", listOf("sourceNone")),
                        Block("src.cable.short", listOf("sourceCable")),
                        Block("src.wifi.short", listOf("sourceWifi")),
                        Block("src.phone.short", listOf("sourcePhone")),
                        Block("dx.cable", emptyList()),
                        Block("dx.use", emptyList()),
                        Block("dx.next.cable", emptyList()),
                    )),
                    Branch("chosen", listOf("!sourceNone"), listOf(
                        Block("ev.with", emptyList()),
                        Block("src.cable.short", listOf("sourceCable")),
                        Block("src.wifi.short", listOf("sourceWifi")),
                        Block("src.phone.short", listOf("sourcePhone")),
                    )),
                    Branch("none", emptyList(), listOf(
                        Block("ev.with", emptyList()),
                        Block("src.none", emptyList()),
                    )),
                ),
                listOf(
                    Block("ev.unsent", listOf("anyNotOnline")),
                    Block("ev.open", emptyList()),
                ),
            ),
            "hero" to Screen(
                emptyList(),
                emptyList(),
                listOf(
                    Block("src.line.cable", listOf("sourceCable", "cameraConnected", "!cameraNotReceiving")),
                    Block("src.line.cablenot", listOf("sourceCable", "cameraConnected", "cameraNotReceiving")),
                    Block("src.line.cableout", listOf("unplugged")),
                    Block("src.line.cablelook", listOf("noCameraYet")),
                    Block("src.line.wifi", listOf("sourceWifi", "wifiJoined")),
                    Block("src.line.wifinot", listOf("sourceWifi", "!wifiJoined")),
                    Block("src.line.phone", listOf("sourcePhone")),
                    Block("src.line.change", listOf("!sourceNone")),
                ),
            ),
            "leaveSheet" to Screen(
                listOf(
                    Block("lv.title", emptyList()),
                ),
                listOf(
                    Branch("only", listOf("phoneOnlyCopies"), listOf(
                        Block("lv.only", emptyList()),
                    )),
                    Branch("maybe", listOf("anyNotOnline"), listOf(
                        Block("lv.maybe", emptyList()),
                    )),
                    Branch("pending", listOf("anyPending"), listOf(
                        Block("lv.pending", emptyList()),
                    )),
                    Branch("none", emptyList(), emptyList()),
                ),
                listOf(
                    Block("lv.1t", listOf("anyPending")),
                    Block("lv.2", listOf("keepCard")),
                    Block("lv.3s", listOf("keepCard")),
                    Block("lv.stay", emptyList()),
                    Block("lv.go", emptyList()),
                    Block("lv.god", listOf("finishProvenSafe")),
                ),
            ),
            "packUp" to Screen(
                listOf(
                    Block("pk.title", emptyList()),
                ),
                listOf(
                    Branch("pending", listOf("!anyNotOnline", "anyPending"), listOf(
                        Block("pk.no", emptyList()),
                        Block("pk.receiving", listOf("receiving")),
                        Block("pk.waiting", listOf("otherWaiting")),
                        Block("pk.leave", emptyList()),
                    )),
                    Branch("notYet", listOf("anyNotOnline"), listOf(
                        Block("pk.no", emptyList()),
                        Block("r.unsent", emptyList()),
                        Block("x.failedn", listOf("anyFailed")),
                        Block("a.offlong", listOf("offline")),
                        Block("pk.receiving", listOf("receiving")),
                        Block("pk.waiting", listOf("otherWaiting")),
                        Block("pk.leave", emptyList()),
                    )),
                    Branch("nothing", listOf("!anyPhotos"), listOf(
                        Block("pk.nothing", emptyList()),
                    )),
                    Branch("yes", listOf("allOnline", "!keepCard", "!anyPending"), listOf(
                        Block("pk.yes", emptyList()),
                        Block("pk.yesall", emptyList()),
                        Block("pk.finish", emptyList()),
                        Block("pk.finishd", listOf("finishProvenSafe")),
                    )),
                    Branch("keep", listOf("allOnline", "keepCard", "!anyPending"), listOf(
                        Block("pk.keep", emptyList()),
                        Block("pk.keepp1", emptyList()),
                        Block("pk.finish", emptyList()),
                        Block("pk.finishd", listOf("finishProvenSafe")),
                    )),
                ),
                listOf(
                    Block("pk.before", listOf("needsCare")),
                    Block("pk.b1keep", listOf("keepCard")),
                    Block("pk.b2", listOf("anyPending")),
                    Block("lv.1s", listOf("anyPending")),
                ),
            ),
            "setup" to Screen(
                listOf(
                    Block("su.title", emptyList()),
                ),
                listOf(
                    Branch("chooseSource", listOf("sourceNone"), listOf(
                        Block("su.sub", emptyList()),
                        Block("su.s1", emptyList()),
                        Block("src.cable.name", emptyList()),
                        Block("src.cable.desc", emptyList()),
                        Block("src.wifi.name", emptyList()),
                        Block("src.wifi.desc", emptyList()),
                        Block("src.phone.name", emptyList()),
                        Block("src.phone.desc", emptyList()),
                        Block("su.skip", emptyList()),
                    )),
                    Branch("connect", listOf("sourceCable", "!cameraConnected"), listOf(
                        Block("su.sub", emptyList()),
                        Block("su.s2", emptyList()),
                        Block("a.plugin", emptyList()),
                        Block("src.line.change", emptyList()),
                        Block("su.skip", emptyList()),
                    )),
                    Branch("joinCard", listOf("sourceWifi", "!wifiJoined"), listOf(
                        Block("su.sub", emptyList()),
                        Block("su.s2", emptyList()),
                        Block("a.join", emptyList()),
                        Block("src.line.change", emptyList()),
                        Block("su.skip", emptyList()),
                    )),
                    Branch("shot", listOf("testShotNone"), listOf(
                        Block("su.sub3", listOf("!sourcePhone")),
                        Block("su.sub", listOf("sourcePhone")),
                        Block("su.connected", listOf("cableConnected")),
                        Block("su.found", listOf("cableConnected")),
                        Block("su.joined", listOf("sourceWifi")),
                        Block("su.s3", emptyList()),
                        Block("su.press", listOf("!sourcePhone")),
                        Block("a.phoneshoot", listOf("sourcePhone")),
                        Block("wt.photo", emptyList()),
                        Block("src.line.change", emptyList()),
                        Block("su.skip", emptyList()),
                    )),
                    Branch("arrivedOffline", listOf("testShotArrived", "offline"), listOf(
                        Block("su.sub3", listOf("!sourcePhone")),
                        Block("su.sub", listOf("sourcePhone")),
                        Block("su.works", emptyList()),
                        Block("su.offp", emptyList()),
                        Block("su.waive", emptyList()),
                    )),
                    Branch("arrived", listOf("testShotArrived"), listOf(
                        Block("su.sub3", listOf("!sourcePhone")),
                        Block("su.sub", listOf("sourcePhone")),
                        Block("su.arrived", emptyList()),
                        Block("su.s4", emptyList()),
                        Block("su.putting", emptyList()),
                        Block("su.waive", emptyList()),
                    )),
                    Branch("ready", listOf("testShotOnline"), listOf(
                        Block("su.ready", emptyList()),
                        Block("su.readyp", emptyList()),
                        Block("su.keepopen", listOf("screenKeptOn")),
                        Block("su.keepopenoff", listOf("!screenKeptOn")),
                        Block("su.readyu", listOf("sourceCable", "!makeTested")),
                    )),
                ),
                emptyList(),
            ),
            "sourcePage" to Screen(
                listOf(
                    Block("so.title", emptyList()),
                    Block("so.note", emptyList()),
                ),
                listOf(
                    Branch("list", emptyList(), listOf(
                        Block("src.cable.name", emptyList()),
                        Block("src.cable.desc", emptyList()),
                        Block("src.wifi.name", emptyList()),
                        Block("src.wifi.desc", emptyList()),
                        Block("src.phone.name", emptyList()),
                        Block("src.phone.desc", emptyList()),
                    )),
                ),
                listOf(
                    Block("inuse", listOf("!sourceNone")),
                    Block("so.use", emptyList()),
                ),
            ),
            "switchSheet" to Screen(
                emptyList(),
                listOf(
                    Branch("confirm", listOf("!sourceNone"), listOf(
                        Block("sw.title", emptyList()),
                        Block("sw.ps", emptyList()),
                        Block("sw.keep", emptyList()),
                        Block("sw.keepd", emptyList()),
                        Block("sw.go", emptyList()),
                    )),
                    Branch("nothing", emptyList(), emptyList()),
                ),
                emptyList(),
            ),
        )
    }

    /** The text for the language currently shown. */
    val strings: Map<String, Text> get() = when (L10n.lang) {
        Lang.ES -> stringsEs
        Lang.FR -> stringsFr
        Lang.PT -> stringsPt
        Lang.DE -> stringsDe
        Lang.EN -> stringsEn
    }

}
