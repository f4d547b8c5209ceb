package com.soltelix.labscapture

// UI languages and their language codes.
enum class Lang(val code: String) { EN("en"), ES("es"), FR("fr"), PT("pt"), DE("de") }
