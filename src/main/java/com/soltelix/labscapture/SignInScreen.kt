/*
 * Builds the email-and-password sign-in screen from state held in SignInScreen. That state lives
 * in remembered MutableState objects, which are handed to SignInScreenBodyClosure and to small
 * closure classes. Those classes read and write the same objects, so a change made in one shows up
 * everywhere on the next recomposition. The starting screen is decided once, from the logins
 * remembered on this phone. From there the user picks a login card, types a new one, or is taken
 * to the account chooser, and the Back and Not-you closures reset the typed fields between these
 * paths.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sign-in with email and password: the logins remembered on this phone as cards, a prefilled
 * form for a single one, and the account chooser when the login has several accounts. The body
 * is [SignInScreenBodyClosure].
 */
@Composable
fun SignInScreen(store: AppStore, onCancel: () -> Unit, onSignedIn: () -> Unit) {
    // Decided once from the remembered logins. Logins forgotten later change the cards shown but
    // not which kind of screen this is.
    val screen = remember { RememberedLogins.startingScreen(store.rememberedLogins) }
    val choicesState = remember { mutableStateOf<List<AccountChoice>?>(null) }
    val emailState = remember {
        // The email is prefilled only on a Prefilled screen; otherwise it starts empty.
        mutableStateOf((screen as? RememberedLogins.StartingScreen.Prefilled)?.login?.email.orEmpty())
    }
    val pickedEmailState = remember { mutableStateOf<String?>(null) }
    val typingNewState = remember { mutableStateOf(false) }
    // The cards are shown only on a Cards screen and only while the list is not empty; the list is
    // read again on each recomposition.
    val cards = store.rememberedLogins.takeIf { screen is RememberedLogins.StartingScreen.Cards && it.isNotEmpty() }
    // True only while the card list is showing with nothing picked, no account chooser open, and
    // no new email being typed.
    val pinnedOther = cards != null && choicesState.value == null && pickedEmailState.value == null && !typingNewState.value
    // The remember calls in this argument list are matched to their state by position, so they
    // must stay unconditional and in this order.
    val body = SignInScreenBodyClosure(
        pinnedOther, store, onCancel, onSignedIn, cards, screen,
        remember { FocusRequester() }, remember { FocusRequester() },
        choicesState, emailState,
        pickedState = remember { mutableStateOf(null) },
        busyState = remember { mutableStateOf(false) },
        messageState = remember { mutableStateOf(null) },
        heldPasswordState = remember { mutableStateOf("") },
        rememberEmailState = remember { mutableStateOf(false) },
        pickedEmailState = pickedEmailState,
        typingNewState = typingNewState,
        editingState = remember { mutableStateOf(false) },
        notYouState = remember { mutableStateOf(false) },
        passwordState = remember { mutableStateOf("") },
    )
    // The body composes inside this padded, full-size column.
    Column(Modifier.fillMaxSize().padding(24.dp)) { body(this) }
}

/** The accounts a login may sign in to; Continue signs in with the picked one. */
@Composable
fun AccountChooser(
    email: String,
    choices: List<AccountChoice>,
    pickedId: String?,
    busy: Boolean,
    message: String?,
    onPick: (String) -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            tr("Choose an account", "Elija una cuenta", "Choisissez un compte", "Escolha uma conta", "Konto wählen"),
            color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        Text(email, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // The border marks the card whose tenant id equals pickedId, so at most one card shows it
        // unless ids repeat.
        choices.forEach { choice ->
            val picked = choice.tenantId == pickedId
            Card(
                onClick = { onPick(choice.tenantId) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTagId("signin.chooser.${choice.tenantId}"),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                border = if (picked) BorderStroke(2.dp, Brand.teal) else null,
                colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Ink),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(choice.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The pill is worked out against the whole list of choices, not this card
                    // alone.
                    ChooserPills.pill(choice, choices)?.let {
                        Text(it.word, color = Brand.tealChipText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        message?.let { Text(it, color = Stranded, fontSize = 13.sp, modifier = Modifier.testTagId("signin.chooser.message")) }
        // Continue is enabled only when nothing is in flight and SignInFlow accepts the picked id
        // for these choices.
        Button(
            onClick = onContinue,
            enabled = !busy && SignInFlow.canContinue(pickedId, choices),
            shape = RoundedCornerShape(12.dp),
            colors = Brand.filledColors(),
            modifier = Modifier.fillMaxWidth().height(52.dp).testTagId("signin.chooser.continue"),
        ) { Text(TomorrowCopy.CONTINUE) }
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().testTagId("signin.chooser.cancel")) {
            Text(stringResource(R.string.sign_in_cancel))
        }
    }
}

/** The email being signed in, with its workspace, and a way to change it. */
@Composable
fun WhoRow(email: String, businessName: String?, testTag: String, onChange: () -> Unit) {
    // The change button's tag is the row's tag plus ".change".
    Row(Modifier.fillMaxWidth().testTagId(testTag), verticalAlignment = Alignment.CenterVertically) {
        Initial(email)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(email, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            businessName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
        TextButton(onClick = onChange, modifier = Modifier.testTagId("$testTag.change")) {
            Text(tr("Not you?", "¿No es usted?", "Pas vous ?", "Não é você?", "Nicht Sie?"))
        }
    }
}

/** The round initial of an email. */
@Composable
private fun Initial(email: String) {
    // A 40 dp teal circle with the initial drawn in white.
    Box(Modifier.size(40.dp).background(Brand.teal, CircleShape), contentAlignment = Alignment.Center) {
        Text(SignInRules.initial(email), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/** The remembered-logins Edit/Done label. */
internal class SignInScreenEditLabelClosure(private val editingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shows Done while editing and Edit otherwise, read from the shared editing state.
        Text(if (editingState.value) tr("Done", "Listo", "Terminé", "Concluído", "Fertig") else tr("Edit", "Editar", "Modifier", "Editar", "Bearbeiten"))
    }
}

/** One remembered login's card: its initial, email and workspace; while editing, Forget. */
internal class SignInScreenRememberedLoginCardClosure(
    private val login: RememberedLogin,
    private val store: AppStore,
    private val key: String,
    private val index: Int,
    private val editingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Initial(login.email)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(login.email, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (login.workspaceName.isNotBlank()) {
                    Text(login.workspaceName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            // While editing, every card offers Forget. Otherwise only the card at index 0, the
            // first one in the list, is labelled Last used.
            if (editingState.value) {
                TextButton(
                    onClick = { store.forgetLogin(login.email) },
                    modifier = Modifier.testTagId("signin.remembered.$key.forget"),
                ) { Text(tr("Forget", "Olvidar", "Oublier", "Esquecer", "Vergessen"), color = Stranded) }
            } else if (index == 0) {
                Text(tr("Last used", "Último usado", "Dernier utilisé", "Último usado", "Zuletzt"), color = Brand.tealChipText, fontSize = 11.sp)
            }
        }
    }
}

/** Leaves the picked card for the list of remembered logins. */
internal class SignInScreenBackToLoginsClosure(
    private val pickedEmailState: MutableState<String?>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val messageState: MutableState<String?>,
) {
    /**
     * Resets the picked login, the email, the password and the message. The typing-new and chooser
     * states are left as they are.
     */
    operator fun invoke() {
        pickedEmailState.value = null
        emailState.value = ""
        passwordState.value = ""
        messageState.value = null
    }
}

/** "Not you?": clears the prefilled email for another one. */
internal class SignInScreenNotYouClosure(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val messageState: MutableState<String?>,
    private val notYouState: MutableState<Boolean>,
) {
    /**
     * Sets notYou before clearing the fields, so the prefilled email is not simply offered again.
     */
    operator fun invoke() {
        notYouState.value = true
        emailState.value = ""
        passwordState.value = ""
        messageState.value = null
    }
}

/** The submit button's label, or a spinner while signing in. */
internal class SignInScreenSubmitLabelClosure(private val busyState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The spinner replaces the label while busyState is true, and its white colour matches the
        // label's button.
        if (busyState.value) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(stringResource(R.string.signin_title), fontSize = 16.sp)
    }
}
