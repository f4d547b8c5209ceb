package com.soltelix.labscapture.redesign

/**
 * The deterministic engine. For a screen: resolve the branch by claim predicate, select
 * every block whose predicates hold, then validate ALL the assembled claims against the
 * manifest (registered keys, requirements, tags and conflicts, no cut key). It is a pure
 * function of (screen, facts). The wording itself is supplied by RedesignText from the
 * generated string table.
 */
object Composer {

    /**
     * Appends matching block keys in declaration order. Duplicates are kept, so the same key can
     * appear twice in the model.
     */
    private fun take(blocks: List<RedesignGenerated.Block>, f: ClaimFacts, out: MutableList<String>) {
        for (b in blocks) if (ClaimPredicates.allHold(b.whenAll, f)) out.add(b.key)
    }

    fun compose(screen: String, f: ClaimFacts): ScreenModel {
        val errors = mutableListOf<String>()
        val keys = mutableListOf<String>()
        var branch: String? = null
        var word: String? = null
        var tone: String? = null

        // The hero ladder comes from RedesignGenerated.hero; only its trailing blocks come from
        // screens, and getValue throws if "hero" is missing there.
        if (screen == "hero") {
            // Ordered hero ladder; the first rule whose predicates hold wins.
            val rule = RedesignGenerated.hero.firstOrNull { ClaimPredicates.allHold(it.whenAll, f) }
            if (rule == null) errors += "no hero rule matched"
            else { branch = rule.id; word = rule.word; tone = rule.tone; keys += rule.word; take(rule.lines, f, keys) }
            take(RedesignGenerated.screens.getValue("hero").after, f, keys)
        } else {
            // An unknown screen name throws instead of being recorded in errors.
            val spec = RedesignGenerated.screens[screen] ?: throw IllegalArgumentException("unknown screen $screen")
            take(spec.before, f, keys)
            val br = spec.branches.firstOrNull { ClaimPredicates.allHold(it.whenAll, f) }
            // A screen with no branches is valid. When branches exist but none matches, an error
            // is recorded and the before/after blocks are still taken.
            if (spec.branches.isNotEmpty() && br == null) errors += "no branch matched for $screen"
            if (br != null) { branch = br.id; take(br.keys, f, keys) }
            take(spec.after, f, keys)
        }

        // Validate + tag the assembled claims against the manifest.
        val tagOwner = LinkedHashMap<String, String>() // tag -> owning key
        // The first owner wins, so a contradiction names the earliest key in display order.
        fun addTag(t: String, owner: String) { if (t !in tagOwner) tagOwner[t] = owner }

        for (k in keys) {
            val c = RedesignGenerated.claims[k]
            // An unregistered key skips the remaining checks but still stays in keys and blocks.
            if (c == null) { errors += "unregistered key $k"; continue }
            if (k in RedesignGenerated.cut) errors += "cut key used $k"
            if (!ClaimPredicates.allHold(c.requires, f)) errors += "requirement of $k does not hold: ${c.requires.joinToString(",")}"
            for (t in c.tags) addTag(t, k)
            if (RedesignGenerated.strings[k] == null) errors += "no text for $k"
        }
        // keep-card tag applies on the finishing surfaces when the keepCard fact holds.
        if (ClaimPredicates.holds("keepCard", f) && (screen == "packUp" || screen == "done")) addTag("keepCard", "@keepCard")
        // A warn/wait/bad hero tone carries the warning badge.
        if (screen == "hero" && (tone == "warn" || tone == "wait" || tone == "bad")) addTag("warnBadge", "@tone")
        // Untested-make guard: a cable/wifi transport whose camera make is not in the
        // tested set shows the untested make alert.
        if (screen == "hero" && (ClaimPredicates.holds("cableConnected", f) || ClaimPredicates.holds("sourceWifi", f)) && !ClaimPredicates.holds("makeTested", f)) {
            addTag("untestedMake", "@make")
        }

        for (cf in RedesignGenerated.conflicts) {
            val (x, y) = cf
            // Both tags of a pair must be present. Contradictions are reported as errors and never
            // thrown.
            if (x in tagOwner && y in tagOwner) errors += "contradiction $x (${tagOwner[x]}) with $y (${tagOwner[y]})"
        }

        return ScreenModel(screen, keys, keys.map { Block(it, RedesignText.argsFor(it, f)) }, branch, word, tone, tagOwner.keys.toList(), errors)
    }

    fun hero(f: ClaimFacts): HeroModel {
        val m = compose("hero", f)
        // Only a missing hero rule throws here; other validation errors are not carried into
        // HeroModel.
        checkNotNull(m.heroWordKey) { "no hero rule matched" }
        // drop(1) removes the word block, leaving only the lines.
        return HeroModel(m.blocks.first(), checkNotNull(m.tone), checkNotNull(m.branch), m.blocks.drop(1))
    }

    fun screen(screen: String, f: ClaimFacts): List<Block> = compose(screen, f).blocks
}
