package com.soltelix.labscapture

/**
 * Deterministic ordering and preselection for the post-login tenant chooser.
 */
object SignInChooser {
  /** Account-list order: your own accounts first, guest accounts after,
   *  alphabetical within each group. */
  fun ordered(accounts: List<AccountChoice>): List<AccountChoice> =
    accounts.sortedWith(
      compareByDescending<AccountChoice> { it.yours }.thenBy { it.name.lowercase() },
    )

  /** Exactly one own account preselects it; otherwise nothing is preselected. */
  fun preselected(accounts: List<AccountChoice>): String? =
    accounts.filter { it.yours }.singleOrNull()?.tenantId

  /** Row caption: guest accounts carry a Guest tag; your own carry none. */
  fun tag(choice: AccountChoice): String? =
    if (choice.yours) null else tr("Guest", "Invitado", "Invité", "Convidado", "Gast")
}
