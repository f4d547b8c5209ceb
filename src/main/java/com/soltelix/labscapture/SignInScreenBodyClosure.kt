/*
 * Renders the sign-in screen body as a closure over state it doesn't own: most fields are
 * MutableState objects shared with the caller, so each assignment here updates that state and
 * recomposes the screen. Each call shows one of three views, checked in order: the account chooser
 * while offered choices exist, then the saved-login cards while cards exist, no card is picked and
 * no new email is being typed, and otherwise the email and password form. Both submit paths call
 * store.signIn, and SignInFlow.after turns the outcome into the next view or a message.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

/**
 * The scrolling body of the sign-in screen, with the optional pinned button for signing in
 * with another email below it.
 */
internal class SignInScreenBodyClosure(
    private val pinnedOther: Boolean,
    private val store: AppStore,
    private val onCancel: () -> Unit,
    private val onSignedIn: () -> Unit,
    private val cards: List<RememberedLogin>?,
    private val screen: RememberedLogins.StartingScreen,
    private val emailFocus: FocusRequester,
    private val passwordFocus: FocusRequester,
    private val choicesState: MutableState<List<AccountChoice>?>,
    private val emailState: MutableState<String>,
    private val pickedState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val heldPasswordState: MutableState<String>,
    private val rememberEmailState: MutableState<Boolean>,
    private val pickedEmailState: MutableState<String?>,
    private val typingNewState: MutableState<Boolean>,
    private val editingState: MutableState<Boolean>,
    private val notYouState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
) {
    /**
     * Each property reads and writes through its MutableState, so a value set here is what the
     * caller sees on its next read, and reading one inside invoke subscribes this composition to
     * its changes.
     */
    private var choices by choicesState
    private var email by emailState
    private var picked by pickedState
    private var busy by busyState
    private var message by messageState
    private var heldPassword by heldPasswordState
    private var rememberEmail by rememberEmailState
    private var pickedEmail by pickedEmailState
    private var typingNew by typingNewState
    private var editing by editingState
    private var notYou by notYouState
    private var password by passwordState

    /**
     * Must be called from a Column, because the weight modifiers below need its ColumnScope. The
     * scrolling area takes the leftover height, so the pinned button under it stays on screen.
     */
    @Composable
    operator fun invoke(signInFrame: ColumnScope) {
        // apply makes signInFrame the receiver, so Modifier.weight resolves against the caller's
        // column rather than the inner one.
        signInFrame.apply {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BrandWordmark(false, Modifier.testTagId("signin.brand"))
            // The notice shows above every view while the store holds one; null shows nothing.
            store.signedOutNotice?.let {
                Text(
                    it,
                    color = Brand.warnText,
                    fontSize = 15.sp,
                    modifier = Modifier.testTagId("signin.signedOutNotice"),
                )
            }
            // While a sign-in waits for an account choice, show the offered accounts;
            // Continue signs in again with the chosen one.
            val offered = choices
            // Checked before the cards and the form, so a pending choice hides both. The values
            // are copied into locals, so the chooser gets one consistent snapshot for this
            // composition.
            if (offered != null) {
                // The email is trimmed only for display in the chooser; the later signIn call
                // still sends the untrimmed email.
                val chooserEmail = email.trim()
                val currentChoiceAccountId = picked
                val choicesBusy = busy
                val choicesMessage = message
                AccountChooser(
                    chooserEmail,
                    offered,
                    currentChoiceAccountId,
                    choicesBusy,
                    choicesMessage,
                    { picked = it },
                    {
                        // Cancelling drops the held password and the whole pending choice before
                        // leaving, so nothing from this attempt remains if the screen is shown
                        // again.
                        heldPassword = ""
                        choices = null
                        picked = null
                        message = null
                        onCancel()
                    },
                    {
                        val chosen = picked
                        // Continue does nothing unless SignInFlow.canContinue accepts the chosen
                        // id against the offered list.
                        if (SignInFlow.canContinue(chosen, offered)) {
                            busy = true
                            message = null
                            // The held password is taken and cleared before the request goes out,
                            // so it stays in state only while the chooser is on screen.
                            val attempted = heldPassword
                            heldPassword = ""
                            val shouldRemember = SignInRules.shouldRemember(
                                rememberEmail,
                                SignInRules.isRemembered(email, store.rememberedLogins),
                            )
                            // This second sign-in passes the chosen account id, unlike the form's
                            // submit, which sends none.
                            store.signIn(email, attempted, chosen, shouldRemember) { outcome ->
                                busy = false
                                // SignInFlow.after maps the store's outcome to a step whose
                                // finished, message, choices and holdPassword fields both
                                // callbacks read.
                                val step = SignInFlow.after(outcome)
                                if (!step.holdPassword) heldPassword = ""
                                // Either way the chooser is dismissed. Success leaves through
                                // onSignedIn. Failure returns to the form with step.message shown,
                                // and because the form's password was cleared at submit, the user
                                // must type it again.
                                if (step.finished) {
                                    heldPassword = ""
                                    choices = null
                                    picked = null
                                    message = null
                                    onSignedIn()
                                } else {
                                    heldPassword = ""
                                    choices = null
                                    picked = null
                                    message = step.message
                                }
                            }
                        }
                    },
                )
            } else if (cards != null && pickedEmail == null && !typingNew) {
                // The logins saved on this phone, one card each; while editing, the
                // cards can't be picked.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.signin_whos_signing_in),
                        color = Ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .weight(1f)
                            .testTagId("signin.cards.title"),
                    )
                    // Edit toggles editing, which disables every card; the label closure and each
                    // card closure read the same editingState.
                    TextButton(
                        onClick = { editing = !editing },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTagId("signin.remembered.edit"),
                    ) { SignInScreenEditLabelClosure(editingState)(this) }
                }
                cards.forEachIndexed { index, login ->
                    val key = login.email.lowercase(Locale.ROOT)
                    // Picking a card fills the email and sets pickedEmail, which moves the next
                    // composition to the form with the welcome title. While editing, the card is
                    // disabled but keeps the same colours, so only its click is lost.
                    Card(
                        onClick = {
                            pickedEmail = login.email
                            email = login.email
                            message = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp)
                            .testTagId("signin.remembered.$key"),
                        enabled = !editing,
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White,
                            contentColor = Ink,
                            disabledContainerColor = Color.White,
                            disabledContentColor = Ink,
                        ),
                    ) { SignInScreenRememberedLoginCardClosure(login, store, key, index, editingState)(this) }
                }
            } else {
                // A login picked from a saved card is welcomed back; any other sign-in
                // gets the plain title.
                if (pickedEmail != null) {
                    Text(
                        stringResource(R.string.signin_welcome_back),
                        color = Ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTagId("signin.welcome.title"),
                    )
                } else {
                    Text(
                        stringResource(R.string.signin_title),
                        color = Ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    stringResource(R.string.signin_intro),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // The business name is looked up from the saved logins by the current email and
                // appears only in the read-only rows below.
                val businessName = SignInRules.business(email, store.rememberedLogins)
                // The email was prefilled for this user and they haven't said it isn't them.
                val whoIsSignedIn = pickedEmail == null &&
                    !notYou &&
                    screen is RememberedLogins.StartingScreen.Prefilled &&
                    email.equals(screen.login.email, ignoreCase = true)
                if (pickedEmail != null) {
                    WhoRow(email, businessName, "signin.welcome.email") {
                        SignInScreenBackToLoginsClosure(
                            pickedEmailState,
                            emailState,
                            passwordState,
                            messageState,
                        )()
                    }
                } else if (whoIsSignedIn) {
                    WhoRow(email, businessName, "signin.who.email") {
                        SignInScreenNotYouClosure(
                            emailState,
                            passwordState,
                            messageState,
                            notYouState,
                        )()
                    }
                } else {
                    // Typing clears any message, so an old error doesn't stay beside new input.
                    OutlinedTextField(
                        value = email,
                        onValueChange = {
                            email = it
                            message = null
                        },
                        label = { Text(stringResource(R.string.sign_in_email)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                        ),
                        textStyle = TextStyle(fontSize = 18.sp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .focusRequester(emailFocus)
                            .testTagId("signin.email"),
                    )
                    // While a new email is being typed, offer the way back to the
                    // logins saved on this phone.
                    if (typingNew) {
                        // Going back clears the typing and editing flags and both fields. With
                        // saved cards present and no picked email, the next composition shows the
                        // cards again.
                        TextButton(
                            onClick = {
                                typingNew = false
                                editing = false
                                email = ""
                                password = ""
                                message = null
                            },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTagId("signin.savedEmails"),
                        ) { Text(stringResource(R.string.sign_in_use_saved_email)) }
                    }
                }
                // The password field appears in every form variant, and like the email field, each
                // keystroke clears the message.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        message = null
                    },
                    label = { Text(stringResource(R.string.sign_in_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                    ),
                    textStyle = TextStyle(fontSize = 18.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .focusRequester(passwordFocus)
                        .testTagId("signin.password"),
                )
                // The switch appears only when SignInRules.showRememberSwitch allows it for this
                // email and the saved logins. Its value feeds shouldRemember on both submit paths.
                if (SignInRules.showRememberSwitch(email, store.rememberedLogins)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.signin_remember_email),
                            color = Ink,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(
                            checked = rememberEmail,
                            onCheckedChange = { rememberEmail = it },
                            modifier = Modifier.testTagId("signin.remember"),
                        )
                    }
                }
                // Shows errors from either submit path. The message is cleared on typing, on card
                // picks and on each new attempt.
                message?.let {
                    Text(
                        text = it,
                        color = Stranded,
                        fontSize = 13.sp,
                        modifier = Modifier.testTagId("signin.message"),
                    )
                }
                // Disabled until there is something to send.
                val canSubmit = !busy && email.isNotBlank() && password.isNotBlank()
                // Setting busy first makes canSubmit false, so the button can't send twice while
                // the request runs. The button is also disabled while either field is blank or
                // only spaces.
                Button(
                    onClick = {
                        busy = true
                        message = null
                        // The password field is cleared as soon as it is sent.
                        val attempted = password
                        password = ""
                        val shouldRemember = SignInRules.shouldRemember(
                            rememberEmail,
                            SignInRules.isRemembered(email, store.rememberedLogins),
                        )
                        store.signIn(
                            email = email,
                            password = attempted,
                            rememberAccount = shouldRemember,
                        ) { outcome ->
                            busy = false
                            // Outcomes are checked in order. Finished leaves the screen. A list of
                            // choices with holdPassword keeps the attempted password and opens the
                            // chooser with SignInChooser.preselected's pick. Anything else,
                            // including choices without holdPassword, only shows step.message.
                            val step = SignInFlow.after(outcome)
                            when {
                                step.finished -> {
                                    message = null
                                    onSignedIn()
                                }
                                // choices is assigned last, so the held password and the
                                // preselected account are already in place when the chooser branch
                                // first sees a non-null list.
                                step.choices != null && step.holdPassword -> {
                                    heldPassword = attempted
                                    picked = SignInChooser.preselected(step.choices)
                                    choices = step.choices
                                }
                                else -> message = step.message
                            }
                        }
                    },
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                    colors = Brand.filledColors(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTagId("signin.submit"),
                ) { SignInScreenSubmitLabelClosure(busyState)(this) }
                // Cancel on the form calls onCancel directly, without clearing any state here.
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTagId("signin.cancel"),
                ) { Text(stringResource(R.string.sign_in_cancel)) }
            }
        }
        // Drawn outside the scrolling column, so it shows under whichever view is current whenever
        // pinnedOther is set.
        if (pinnedOther) {
            // Pinned below the scrolling area: start over with a new email.
            Spacer(Modifier.height(12.dp))
            // Starting over sets typingNew, which keeps the cards hidden, and clears both fields
            // and the message. pickedEmail isn't touched, so a picked login still shows its
            // welcome view.
            OutlinedButton(
                onClick = {
                    typingNew = true
                    editing = false
                    email = ""
                    password = ""
                    message = null
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Brand.tealText,
                ),
                border = BorderStroke(1.dp, Brand.teal),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTagId("signin.remembered.other"),
            ) { Text(stringResource(R.string.sign_in_use_another)) }
        }
        }
    }
}
