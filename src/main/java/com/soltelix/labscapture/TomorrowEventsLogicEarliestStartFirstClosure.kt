package com.soltelix.labscapture

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders events by the start of their first day, earliest first.
class TomorrowEventsLogicEarliestStartFirstClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // compareValues sorts null first, so events whose first day does not parse come before the
        // rest.
        return compareValues(
            TomorrowEventsLogic.parse((a as EventDto).firstDay)?.toInstant(),
            TomorrowEventsLogic.parse((b as EventDto).firstDay)?.toInstant()
        )
    }

}
