package com.soltelix.labscapture

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import labserver.LabServer
import labserver.LabStore
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * composeScene and its render and semantics calls need these opt-ins.
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
/** Drives an activity's composed screen the way a user would: look, tap, type, wait. */
class Phone(val activity: ComponentActivity) {
    private val scene get() = checkNotNull(activity.composeScene) { "nothing composed" }
    private var clock = 0L

    /** Runs what is due on the main thread and draws frames until the screen settles. */
    fun settle(wait: Duration = Duration.ZERO): Phone {
        // Moves the main looper's clock on by wait before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(wait)
        // At most 20 frames, so an endless animation cannot hang a test.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            // The frame clock is in nanoseconds: 16 000 000 ns is 16 ms, about one frame at 60 Hz.
            clock += 16_000_000
            scene.render(clock)
            if (!scene.hasInvalidations()) return this
        }
        return this
    }

    fun nodes(): List<SemanticsNode> {
        settle()
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        // Unmerged trees, so the text inside a merged button is still found node by node.
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * A node's shown text plus the contents of an editable field.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * A substring match: shows("Account") is true for "Account: Beach Club".
     */
    fun shows(text: String) = texts().any { text in it }

    /**
     * Tag first, then exact text on a clickable node, then exact text anywhere; the last match in
     * traversal order wins each time.
     */
    private fun find(tagOrText: String): SemanticsNode =
        nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tagOrText }
            ?: nodes().lastOrNull { n -> n.texts().any { it == tagOrText } && SemanticsActions.OnClick in n.config }
            ?: nodes().lastOrNull { n -> n.texts().any { it == tagOrText } }
            ?: error("no '$tagOrText' on screen: ${texts()}")

    /** Taps the node with this test tag or text (or its nearest clickable ancestor). */
    fun tap(tagOrText: String): Phone {
        var node: SemanticsNode? = find(tagOrText)
        // Climbs from a text node to its nearest clickable ancestor.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "'$tagOrText' cannot be tapped" }.config[SemanticsActions.OnClick].action!!.invoke()
        return settle()
    }

    fun type(tag: String, text: String): Phone {
        find(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        return settle()
    }
}

/**
 * Lets the app work until [done], for at most [seconds]: the main looper's clock moves with the
 * wall clock (or by [step] each turn), so the app's timers on the main thread run.
 */
fun Phone.until(what: String, seconds: Int = 15, step: Duration = Duration.ofMillis(20), done: Phone.() -> Boolean): Phone {
    // The deadline uses the wall clock, not the looper's clock.
    val end = System.currentTimeMillis() + seconds * 1000L
    // Each turn also moves the looper's clock on by step, so the app's main-thread timers fire.
    while (!settle(step).done()) {
        check(System.currentTimeMillis() < end) { "no $what: ${texts()}" }
        // A real sleep gives the server and background coroutines time to run.
        Thread.sleep(20)
    }
    return this
}

/** Whether a node with this test tag is on screen. */
fun Phone.has(tag: String) = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

/**
 * The stand-in lab server in [dir] with Ana's login (ana@lab.test / secret) to the account t2, the
 * phone "Front desk" holding key K1 and the event ev1 "Gala" ([event] adds to it); the app points at it.
 */
fun anasLab(dir: File, event: JSONObject = JSONObject(), keys: Collection<String> = emptyList()): LabServer {
    // Unlike the device entry in ConnectTest, this one has no event_name.
    File(dir, "accounts.json").writeText(
        """{"logins": [{"email": "ana@lab.test", "password": "secret", "accounts": [{"tenant_id": "t2", "name": "Beach Club", "yours": true}]}],
            "devices": [{"id": "d1", "key": "K1", "tenant_id": "t2", "label": "Front desk"}]}""",
    )
    val lab = LabServer(LabStore(dir), keys).start()
    // put changes the passed object: id and name always end up as ev1 and Gala.
    lab.store.putEvent(event.put("id", "ev1").put("name", "Gala"))
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
    // Saved as pairing would leave it, so the app starts with key K1 for this server.
    DeviceKeyring.save(app, DeviceKeyring.with("K1", lab.url, emptyMap()))
    return lab
}

/** Signs Ana in through [store], unless she is already, and opens the server's one event. */
fun Phone.openTheEvent(store: AppStore): Phone {
    // The account is not remembered, so nothing stored carries over to the next sign-in.
    if (store.signedInAccount.isEmpty()) store.signIn("ana@lab.test", "secret", rememberAccount = false) {}
    until("the event list", 20, Duration.ofMillis(200)) { store.events.isNotEmpty() }
    // single() requires the server to list exactly one event.
    store.beginNow(store.events.single())
    return until("the open event", 20, Duration.ofMillis(200)) { store.isConfigured() }
}
