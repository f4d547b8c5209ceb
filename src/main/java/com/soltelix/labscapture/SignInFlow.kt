package com.soltelix.labscapture

/**
 * What the sign-in does with each step's outcome: the routing decision, pure.
 *
 * - [AppStore.SignInOutcome.SignedIn] finishes.
 * - [AppStore.SignInOutcome.ChooseAccount] offers the ordered accounts; an empty list is a dead
 *   end and says why.
 * - Any other outcome shows its message.
 */
object SignInFlow {
  /** The result of a sign-in step: the choices to show, the message, and whether it finished. */
  data class Step(
    val choices: List<AccountChoice>?,
    val message: String?,
    val holdPassword: Boolean,
    val finished: Boolean,
  )

  /** Where a sign-in step leaves the operator. */
  fun after(outcome: AppStore.SignInOutcome): Step =
    when (outcome) {
      is AppStore.SignInOutcome.ChooseAccount -> when {
        // An empty list ends with a message instead of an empty chooser. Only the non-empty branch
        // sets holdPassword; every other outcome drops it, whether finished or failed. The
        // non-empty list is sorted own accounts first, then by name.
        outcome.accounts.isEmpty() -> Step(
          choices = null,
          message = tr(
            "That login has no account to sign in to.",
            "Ese acceso no tiene ninguna cuenta para iniciar sesión.",
            "Cet accès n’a aucun compte auquel se connecter.",
            "Esse acesso não tem nenhuma conta para entrar.",
            "Dieser Zugang hat kein Konto, bei dem man sich anmelden kann.",
          ),
          holdPassword = false,
          finished = false,
        )
        else -> Step(SignInChooser.ordered(outcome.accounts), null, holdPassword = true, finished = false)
      }
      is AppStore.SignInOutcome.SignedIn -> Step(null, null, holdPassword = false, finished = true)
      else -> Step(null, outcome.message, holdPassword = false, finished = false)
    }

  /** Whether the chooser's sign-in can be clicked: only on a tenant the list actually holds. */
  fun canContinue(picked: String?, accounts: List<AccountChoice>): Boolean =
    picked != null && accounts.any { it.tenantId == picked }
}
