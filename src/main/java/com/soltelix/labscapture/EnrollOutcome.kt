package com.soltelix.labscapture

/**
 * What asking the server for this phone's device key came to ([DeviceEnroll.enroll]). [message]
 * is the sentence to show, or null for the quiet outcomes.
 */
sealed class EnrollOutcome {
    open val message: String? get() = null

    /** A key was granted. */
    data class Enrolled(
        val key: String,
        val label: String,
        val tenantId: String?,
        val accountName: String?,
        val replacedDeviceKeyId: String?,
    ) : EnrollOutcome()

    /** The phone already holds a key for this account; nothing was asked. */
    object AlreadyHeld : EnrollOutcome()

    /** The sign-in this enrolment ran for was replaced by a newer one. */
    object Superseded : EnrollOutcome()

    /** 401: the sign-in session is no longer valid. */
    object InvalidSession : EnrollOutcome() {
        override val message: String
            get() = tr(
                "Your sign-in has expired. Sign in again to get a device key.",
                "Su sesión ha caducado. Inicie sesión de nuevo para obtener una clave de dispositivo.",
                "Votre connexion a expiré. Reconnectez-vous pour obtenir une clé d’appareil.",
                "Sua sessão expirou. Entre de novo para obter uma chave de dispositivo.",
                "Ihre Anmeldung ist abgelaufen. Melden Sie sich erneut an, um einen Geräteschlüssel zu erhalten.",
            )
    }

    /** 409: every licence seat of the account is taken, by [devices]. */
    data class NoLicenses(val devices: List<LicensedDevice>) : EnrollOutcome() {
        override val message: String
            get() {
                val held = devices.joinToString(", ") { it.describe }
                return if (devices.isEmpty()) tr(
                    "No licences are left on this account for another phone.",
                    "No quedan licencias en esta cuenta para otro teléfono.",
                    "Il ne reste aucune licence sur ce compte pour un autre téléphone.",
                    "Não há mais licenças nesta conta para outro celular.",
                    "Für ein weiteres Telefon sind in diesem Konto keine Lizenzen mehr frei.",
                ) else tr(
                    "No licences are left on this account for another phone. In use by: $held.",
                    "No quedan licencias en esta cuenta para otro teléfono. En uso por: $held.",
                    "Il ne reste aucune licence sur ce compte pour un autre téléphone. Utilisées par : $held.",
                    "Não há mais licenças nesta conta para outro celular. Em uso por: $held.",
                    "Für ein weiteres Telefon sind in diesem Konto keine Lizenzen mehr frei. Belegt von: $held.",
                )
            }
    }

    /** 409 without a seat list: this sign-in already holds a key on another phone. */
    object SessionAlreadyBound : EnrollOutcome() {
        override val message: String
            get() = tr(
                "This sign-in already has a device key on another phone.",
                "Este inicio de sesión ya tiene una clave de dispositivo en otro teléfono.",
                "Cette connexion a déjà une clé d’appareil sur un autre téléphone.",
                "Este acesso já tem uma chave de dispositivo em outro celular.",
                "Diese Anmeldung hat bereits einen Geräteschlüssel auf einem anderen Telefon.",
            )
    }

    /** Anything else, with the reason. */
    data class Failure(val reason: String) : EnrollOutcome() {
        override val message: String
            get() = tr(
                "No device key: $reason",
                "Sin clave de dispositivo: $reason",
                "Pas de clé d’appareil : $reason",
                "Sem chave de dispositivo: $reason",
                "Kein Geräteschlüssel: $reason",
            )
    }
}
