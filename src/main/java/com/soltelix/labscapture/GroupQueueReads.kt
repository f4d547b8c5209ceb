package com.soltelix.labscapture

/**
 * Read accessors the group queue uses:
 *  - [notes] — the group notes.
 *  - [ledger] — the per-photo recipient rows.
 * Both default to returning an empty list.
 */
class GroupQueueReads(
    val notes: suspend () -> List<GroupNote> = { emptyList() },
    val ledger: suspend () -> List<GroupRecipientRow> = { emptyList() },
)
