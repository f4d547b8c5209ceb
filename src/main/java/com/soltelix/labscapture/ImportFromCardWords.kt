package com.soltelix.labscapture

/** Wording for the action that starts importing photos already on the card.
 *
 *  @param awaiting photos found that we haven't read yet, or `null` when the count isn't known. */
internal object ImportFromCardWords {

    fun subtitle(awaiting: Int?): String {
        if (awaiting != null && awaiting > 0) {
            val s = if (awaiting == 1) "" else "s" // English plural for the count between the nouns.
            return tr(
                "$awaiting photo$s from before you connected \u00b7 Import some or all",
                plural(awaiting, "1 foto de antes de conectar \u00b7 Importe algunas o todas", "$awaiting fotos de antes de conectar \u00b7 Importe algunas o todas"),
                plural(awaiting, "1 photo d\u2019avant la connexion \u00b7 Importez-en quelques-unes ou toutes", "$awaiting photos d\u2019avant la connexion \u00b7 Importez-en quelques-unes ou toutes"),
                plural(awaiting, "1 foto de antes de conectar \u00b7 Importe algumas ou todas", "$awaiting fotos de antes de conectar \u00b7 Importe algumas ou todas"),
                plural(awaiting, "1 Foto von vor der Verbindung \u00b7 Einige oder alle importieren", "$awaiting Fotos von vor der Verbindung \u00b7 Einige oder alle importieren"),
            )
        }
        return tr(
            "Photos from before you connected \u00b7 Import some or all",
            "Fotos de antes de conectar \u00b7 Importe algunas o todas",
            "Photos d\u2019avant la connexion \u00b7 Importez-en quelques-unes ou toutes",
            "Fotos de antes de conectar \u00b7 Importe algumas ou todas",
            "Fotos von vor der Verbindung \u00b7 Einige oder alle importieren",
        )
    }
}
