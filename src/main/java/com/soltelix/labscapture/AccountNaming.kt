package com.soltelix.labscapture

// Account-name wording, kept separate from the screens. The lines name the account so the operator can see which account is meant. [name] is null for an entry that has no display name.
object AccountNaming {
  // Empty line for the live event list; names the account when it has a name.
  fun liveEmpty(name: String?): String =
    if (name == null || name.isBlank()) tr("There are no active events at the moment.", "No hay eventos activos por el momento.", "Aucun \u00E9v\u00E9nement actif pour le moment.", "N\u00E3o h\u00E1 eventos ativos no momento.", "Zurzeit gibt es keine aktiven Events.")
    else tr("There are no active events in " + name + ".", "No hay eventos activos en " + name + ".", "Aucun \u00E9v\u00E9nement actif dans " + name + ".", "N\u00E3o h\u00E1 eventos ativos em " + name + ".", "In " + name + " gibt es keine aktiven Events.")

  // Idle line for a connected device with no active event. Distinct from [liveEmpty] so it says "Connected, but ..." rather than a bare "no active events".
  fun connectedNoEvents(name: String?): String =
    if (name == null || name.isBlank()) tr("Connected, but no active events. Create one below.", "Conectado, pero no hay eventos activos. Cree uno abajo.", "Connect\u00E9, mais aucun \u00E9v\u00E9nement actif. Cr\u00E9ez-en un ci-dessous.", "Conectado, mas n\u00E3o h\u00E1 eventos ativos. Crie um abaixo.", "Verbunden, aber es gibt keine aktiven Events. Erstellen Sie unten eines.")
    else tr("Connected, but no active events in " + name + ". Create one below.", "Conectado, pero no hay eventos activos en " + name + ". Cree uno abajo.", "Connect\u00E9, mais aucun \u00E9v\u00E9nement actif dans " + name + ". Cr\u00E9ez-en un ci-dessous.", "Conectado, mas n\u00E3o h\u00E1 eventos ativos em " + name + ". Crie um abaixo.", "Verbunden, aber in " + name + " gibt es keine aktiven Events. Erstellen Sie unten eines.")

  // The "Account: <name>" caption. Null when there is no name to show, so the caller can omit the line rather than print a bare "Account:" label.
  fun caption(name: String?): String? =
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { tr("Account: " + it, "Cuenta: " + it, "Compte : " + it, "Conta: " + it, "Konto: " + it) }

  // The account that holds the claim, named in the refusal line; "another account" when it has no name.
  fun heldFor(workspaceName: String?): String =
    if (workspaceName == null || workspaceName.isBlank()) tr("another account", "otra cuenta", "un autre compte", "outra conta", "ein anderes Konto")
    else tr("the " + workspaceName + " account", "la cuenta " + workspaceName, "le compte " + workspaceName, "a conta " + workspaceName, "das Konto " + workspaceName)
}
