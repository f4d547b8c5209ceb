/*
 * Produces the text the split screen shows and the group info it ends with. movingLine is the
 * progress line shown while the split runs. When it finishes, movedLine describes the new group
 * and keptLine describes the source group. infoAfterSplit packs the new GroupRecord into a
 * GroupEndInfo, with the name built by GroupNames.groupName from its code and seqNo. photoCount is
 * taken from the caller, not from the record.
 */
package com.soltelix.labscapture

/**
 * What the split screen says while it runs and when it is done. The wording
 * is separate from the screen, so it can be checked from a call.
 */
object GroupSplitModel {

    /**
     * Only GroupNames.countText adapts to count here; no plural choice is made, unlike movedLine.
     */
    fun movingLine(count: Int, name: String): String = tr(
        "Moving ${GroupNames.countText(count)} into $name",
        "Moviendo ${GroupNames.countText(count)} a $name",
        "Déplacement de ${GroupNames.countText(count)} vers $name",
        "Movendo ${GroupNames.countText(count)} para $name",
        "${GroupNames.countText(count)} werden nach $name verschoben",
    )

    /**
     * Both forms embed the same countText; plural only chooses the verb, "is" versus "are".
     */
    fun movedLine(count: Int, name: String): String = plural(
        count,
        tr("${GroupNames.countText(count)} is in $name", "${GroupNames.countText(count)} está en $name",
            "${GroupNames.countText(count)} est dans $name", "${GroupNames.countText(count)} está em $name",
            "${GroupNames.countText(count)} ist in $name"),
        tr("${GroupNames.countText(count)} are in $name", "${GroupNames.countText(count)} están en $name",
            "${GroupNames.countText(count)} sont dans $name", "${GroupNames.countText(count)} estão em $name",
            "${GroupNames.countText(count)} sind in $name"),
    )

    /** Words for what the source group keeps after the split. */
    fun keptLine(sourceName: String, keptCount: Int): String = when (keptCount) {
        // Zero kept photos gets its own wording. Negative counts fall to the last branch and print
        // the number as is.
        0 -> tr("$sourceName has no photos left. Its QR is in Groups.",
            "$sourceName no tiene fotos. Su QR está en Grupos.",
            "$sourceName n’a plus de photos. Son code QR est dans Groupes.",
            "$sourceName não tem mais fotos. O QR dele está em Grupos.",
            "$sourceName hat keine Fotos mehr. Der QR-Code befindet sich unter Gruppen.")
        // Exactly one kept photo uses the singular wording with no number shown.
        1 -> tr("$sourceName keeps the earlier photo. Its QR is in Groups.",
            "$sourceName conserva la foto anterior. Su QR está en Grupos.",
            "$sourceName garde la photo précédente. Son code QR est dans Groupes.",
            "$sourceName mantém a foto anterior. O QR dele está em Grupos.",
            "$sourceName behält das frühere Foto. Der QR-Code befindet sich unter Gruppen.")
        else -> tr("$sourceName keeps the earlier $keptCount photos. Its QR is in Groups.",
            "$sourceName conserva las $keptCount fotos anteriores. Su QR está en Grupos.",
            "$sourceName garde les $keptCount photos précédentes. Son code QR est dans Groupes.",
            "$sourceName mantém as $keptCount fotos anteriores. O QR dele está em Grupos.",
            "$sourceName behält die $keptCount früheren Fotos. Der QR-Code befindet sich unter Gruppen.")
    }

    /** The info for the group the split made. */
    fun infoAfterSplit(made: GroupRecord, photoCount: Int): GroupEndInfo = GroupEndInfo(
        made.id,
        GroupNames.groupName(made.code, made.seqNo),
        photoCount,
        made.token,
        made.code,
        made.seqNo,
        made.eventId,
    )
}
