package com.soltelix.labscapture.redesign

// Lazily built lookup tables for the redesign: the set of cut keys and the
// ordered list of hero rules.
object RedesignGenerated {

    /** Keys that are cut. */
    val cut: Set<String> by lazy { setOf(
        "a.paper", "a.permcam@a", "a.permnet@a", "a.portal", "a.pr.cover", "a.pr.jam", "a.pr.none", "a.pr.none.box", "a.pr.off", "a.pr.off.box", "a.pr.paper", "a.pr.ready", "a.pr.ribbon", "a.printer", "a.server", "a.silentmid", "ab.namev2@a", "al.dropped@a", "al.note@a", "al.stalled@a", "cam.clockp", "cam.found", "cb.clean", "cb.clean2", "cb.cleanclock", "cb.cleanclocku", "cb.cleanu", "cb.cleanw", "cb.nocard", "cb.older", "cb.unread", "cb.untested", "ce.card.no", "ce.card.notest", "ce.card.unknown", "ce.card.yes", "co.nodelay", "dx.alsowifi", "dx.next.cable@a", "dx.next.join@a", "dx.next.wifi@a", "dx.usewifi", "dx.wifi", "en.pcard", "ev.found@a", "ev.unsent@a", "g.b.failed", "g.b.head", "g.b.held", "g.b.sending", "g.b.stop", "g.card", "g.delay", "g.delay.since", "g.delay.since@c", "g.delay@c", "g.fail", "g.helper", "g.helpertail", "g.how", "g.label", "g.net", "g.nodata", "g.none", "g.normal", "g.notin", "g.notyet", "g.people", "g.people.held", "g.people2", "g.photog", "g.photogtail", "g.photogtail2", "g.server", "g.steps", "g.steps@c", "g.time.edit", "g.time.edito", "g.time.instant", "g.title", "g.whenown", "g.whenq", "gp.find", "gp.nophotos", "gp.resend", "gp.selfie", "gp.spotted", "gp2.call", "gp2.cancel", "gp2.canceld", "gp2.es", "gp2.num", "gp2.numnote", "gp2.numnote@a", "gp2.p", "gp2.reply", "gp2.send", "gp2.sendd", "gp2.text", "gp2.title", "gs.delivered", "gs.deliveredmail", "gs.deliveredp", "gs.failed", "gs.failedp", "gs.held", "gs.heldp", "gs.heldp@c", "gs.inphotos", "gs.nophoto", "gs.nophotop", "gs.nophotop@c", "gs.nophotoprev", "gs.queued", "gs.queuedp", "gs.stop", "gs.stopemail", "gs.stopp", "gs.waitnet", "gs.waitnetp", "gs.waitnetp@c", "gs.waitnetprev", "h.wait", "hs.dropmid@a", "hs.perm@a", "jx.lines@a", "k.cardleft", "k.earlier", "l.cardstay", "l.cardstayw", "l.oncard", "l.onlyphone", "l.permnet@a", "l.portal", "l.prnone", "l.prnone.box", "l.proff", "l.proff.box", "l.prresume", "l.prstate", "l.server", "l.silentmid", "l.stillphone", "l.stuck.nocard", "l.stuck.oncard", "l.stuck.unk", "lk.failing", "lk.ison", "lk.label", "lk.last", "lk.notarriving", "lk.notfound", "lk.ongoing", "lk.ongoingn", "lk.ongoingp", "lk.online", "lk.otherway", "lk.plugged", "lk.progress", "lk.rawwhere", "lk.silent", "lk.stillnot", "lk.stillsilent", "lk.unlock", "lk.vibbuzz", "lk.vibsound", "ls.lag", "ls.lagshort", "lv.1", "lv.1@a", "lv.3", "lv.only@a", "lv.prints", "noservice@a", "ow.oncard", "pk.almost", "pk.almostp", "pk.b1nocard", "pk.b3", "pk.b3clock", "pk.b4", "pk.b5", "pk.card.cam", "pk.card.slot1", "pk.card.wifi", "pk.cardall", "pk.cardallclock", "pk.cardallclocku", "pk.cardallu", "pk.cardallw", "pk.checked", "pk.checkfirst", "pk.checkfirstp", "pk.checkfirstpw", "pk.keepp", "pk.keeppu", "pk.lock", "pk.lock@a", "pk.nocard", "pk.nop", "pk.rawjpeg", "pk.slot2copy", "pk.slot2said", "pk.switched", "pk.wifinone", "pk.wifiread", "pk.yescard", "po.screenp@a", "q.server", "r.unsentserver", "sh.clock", "sh.nowhere", "sh.paper", "sh.printer", "sh.wifioffer", "so.hint", "su.battery", "su.batteryp", "su.keepopen@a", "su.notoncard", "su.oncard", "su.oncardu", "su.usbfirst@a", "sw.god", "tell.server", "tt.leavingn@a", "w.found", "w.nowhere", "w.paper", "w.pr.cover", "w.pr.jam", "w.pr.none", "w.pr.off", "w.pr.paper", "w.pr.ready", "w.pr.ribbon", "w.printer", "ws.cardwrite"
    ) }

    /** Hero rules, in order. */
    val hero: List<HeroRule> by lazy { listOf(
        HeroRule("choose", "w.choose", "info", listOf("sourceNone"),
            listOf(Block("a.choose", emptyList()))),
        HeroRule("unplugged", "w.unplugged", "bad", listOf("unplugged"),
            listOf(Block("c.since", listOf("hasDisconnectedAt")), Block("a.plugback", emptyList()))),
        HeroRule("notanswering", "w.notanswering", "bad", listOf("sourceCable","cameraConnected","cameraNotReceiving"),
            listOf(Block("l.lastarr", listOf("hasLastPhoto")), Block("a.replugcable", emptyList()))),
        HeroRule("nocam", "w.nocam", "wait", listOf("noCameraYet"),
            listOf(Block("a.plugin", emptyList()))),
        HeroRule("nowifi", "w.nowifi1", "wait", listOf("sourceWifi","!wifiJoined"),
            listOf(Block("a.join", emptyList()))),
        HeroRule("raw", "w.raw", "bad", listOf("rawOnly"),
            listOf(Block("l.rawwhy", emptyList()), Block("x.rawfix", emptyList()))),
        HeroRule("sendfail", "w.sendfail", "bad", listOf("anyFailed"),
            listOf(Block("x.failedn", emptyList()), Block("lv.1s", emptyList()))),
        HeroRule("offline", "w.offline", "wait", listOf("offline","anyNotOnline"),
            listOf(Block("r.unsent", emptyList()), Block("a.offlong", emptyList()))),
        HeroRule("clock", "w.clock", "wait", listOf("clockOff"),
            listOf(Block("x.clock", emptyList()))),
        HeroRule("test", "w.test", "info", listOf("testShotNone","!anyPhotos"),
            listOf(Block("a.phoneshoot", listOf("sourcePhone")), Block("a.test", listOf("!sourcePhone")))),
        HeroRule("sending", "w.sending", "busy", listOf("anyNotOnline"),
            listOf(Block("r.unsent", emptyList()), Block("lv.1s", emptyList()))),
        HeroRule("working", "w.working", "info", listOf("allOnline","anyPhotos","!sourcePhone","!makeTested"),
            listOf(Block("x.untested", listOf("sourceCable")), Block("x.untestedwifi", listOf("sourceWifi")))),
        HeroRule("ok", "w.ok", "ok", listOf("allOnline","anyPhotos"),
            listOf(Block("c.online", emptyList()), Block("l.lastago", listOf("hasLastPhoto")))),
        HeroRule("fallback", "w.test", "info", emptyList(),
            listOf(Block("a.test", emptyList()))),
    ) }
}
