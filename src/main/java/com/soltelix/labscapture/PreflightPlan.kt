package com.soltelix.labscapture

/**
 * What the master-screen pre-shoot panel shows. [problems] are the non-OK checks, highest level
 * first; [fine] holds the OK checks so the panel can collapse them to one "N checks are fine"
 * line. Pure sorting / filtering lives here.
 */
data class PreflightPlan(val problems: List<Preflight.Check>, val fine: List<Preflight.Check>) {
    /** Counts only [Preflight.Check.known] OK checks — "not checked" is not "fine". */
    private val knownFineCount: Int get() = fine.count { it.known }
    /**
     * This count can be below fine.size, because OK checks that are not known stay in [fine] but
     * are not counted.
     */
    val fineLabel: String get() = plural(
        knownFineCount,
        tr(
            "$knownFineCount check is fine",
            "$knownFineCount verificación está bien",
            "$knownFineCount vérification est correcte",
            "$knownFineCount verificação está em ordem",
            "$knownFineCount Prüfung ist in Ordnung",
        ),
        tr(
            "$knownFineCount checks are fine",
            "$knownFineCount verificaciones están bien",
            "$knownFineCount vérifications sont correctes",
            "$knownFineCount verificações estão em ordem",
            "$knownFineCount Prüfungen sind in Ordnung",
        ),
    )

    companion object {
        fun of(checks: List<Preflight.Check>): PreflightPlan {
            // Level compares by declaration order, so later-declared levels come first. The sort
            // is stable, so checks of equal level keep their input order.
            val problems = checks.filter { it.level != Preflight.Level.OK }
                .sortedByDescending { it.level } // highest Level first
            val fine = checks.filter { it.level == Preflight.Level.OK }
            return PreflightPlan(problems, fine)
        }
    }
}
