package com.soltelix.labscapture

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's one store: it owns the server client, the sign-in and device key, the open event and
 * its session, the roll and the upload queue, and the settings (prefs "smplabs"), and starts the
 * background reporters. Everything the screens read is Compose state.
 */
class AppStore(val app: Application) : AndroidViewModel(app) {
    /**
     * All the store's settings, sign-in and caches live in this one private prefs file.
     */
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** What a sign-in step came to; [message] is the sentence for the operator. */
    sealed class SignInOutcome {
        // Only Failed carries a sentence; the other outcomes give null.
        open val message: String? get() = null

        data class ChooseAccount(val accounts: List<AccountChoice>) : SignInOutcome()
        object SignedIn : SignInOutcome()
        data class Failed(override val message: String) : SignInOutcome()
    }

    // ---- server, device key and sign-in ------------------------------------------

    /** The lab server's address; the pairing payload carries it. */
    var serverUrl by mutableStateOf(prefs.getString(SERVER_URL_KEY, null).orEmpty())
        private set
    private var ring = DeviceKeyring.load(app)
    private var ringByWorkspace = DeviceKeyring.loadByWorkspace(app)
    var signedInAccount by mutableStateOf(prefs.getString(ACCOUNT_KEY, null).orEmpty())
        private set
    var signedInWorkspaceId by mutableStateOf(prefs.getString(WORKSPACE_KEY, null))
        private set
    var accountName by mutableStateOf(prefs.getString(ACCOUNT_NAME_KEY, null))
        private set
    /**
     * Plain field, not Compose state. It is restored from prefs so a restart keeps the sign-in.
     */
    private var sessionToken: String? = prefs.getString(TOKEN_KEY, null)

    /** The device key this phone sends, or null until it holds one for the account. */
    var deviceKey by mutableStateOf(
        DeviceKeyring.candidateKey(serverUrl, ring, "", ringByWorkspace, signedInWorkspaceId),
    )
        private set
    var client by mutableStateOf(deviceKey?.let { ApiClient(serverUrl, it) })
        private set
    var rememberedLogins by mutableStateOf(RememberedLogins.decode(prefs.getString(LOGINS_KEY, null)))
        private set

    /** Why the phone was signed out, shown on the sign-in screen. */
    var signedOutNotice by mutableStateOf<String?>(null)
        private set

    /** The last enrolment's notice (AutoEnrol.notice), null while quiet. */
    var enrolNotice by mutableStateOf<EnrollOutcome?>(null)
        private set
    var enrolling by mutableStateOf(false)
        private set
    var showNamePrompt by mutableStateOf(false)

    fun bearerToken(): String? = sessionToken

    fun isSignedIn(): Boolean = signedInAccount.isNotEmpty()

    /** True while the signed-in account has no device key on this phone. */
    fun needsKey(): Boolean = DeviceEnroll.needsKeyHere(signedInWorkspaceId, serverUrl, ringByWorkspace, ring)

    fun signIn(
        email: String,
        password: String,
        tenantId: String? = null,
        rememberAccount: Boolean,
        onOutcome: (SignInOutcome) -> Unit,
    ) {
        val address = email.trim()
        // Prefers the key kept for this server in the ring and falls back to the current one. With
        // neither, the request goes with an empty key.
        val sentKey = DeviceKeyring.key(serverUrl, ring) ?: deviceKey
        launchOwned {
            val outcome = try {
                // A throwaway client is built here because [client] is null until the phone holds
                // a key.
                when (val reply = ApiClient(serverUrl, sentKey.orEmpty()).signIn(address, password, tenantId)) {
                    is SignInReply.Choose -> SignInOutcome.ChooseAccount(reply.accounts)
                    is SignInReply.Token -> {
                        signedIn(address, reply, SignInKeys.keyToAdopt(sentKey, reply.keyBound), rememberAccount)
                        SignInOutcome.SignedIn
                    }
                }
            } catch (e: ApiError) {
                // HTTP errors show the server's own message when it has one. Any other ApiError
                // shows its message, or an empty string.
                SignInOutcome.Failed((e as? ApiError.Http)?.serverMessage ?: e.message.orEmpty())
            }
            // viewModelScope runs on the main dispatcher, so [onOutcome] is called there.
            onOutcome(outcome)
        }
    }

    /**
     * The account, workspace and token are set before the key and enrolment steps below, which
     * read them.
     */
    private fun signedIn(address: String, reply: SignInReply.Token, key: String?, remember: Boolean) {
        sessionToken = reply.token
        signedInAccount = address
        signedInWorkspaceId = reply.tenantId
        accountName = reply.accountName
        signedOutNotice = null
        // Without a key to adopt, the per-workspace ring is still saved unchanged.
        if (key != null) ringByWorkspace = DeviceKeyring.adoptWorkspaceKey(key, reply.tenantId, ringByWorkspace)
        DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
        useKey(DeviceKeyring.keyToSend(reply.tenantId, ringByWorkspace, key, reply.tenantId))
        if (remember) {
            rememberedLogins = RememberedLogins.remembering(rememberedLogins, address, reply.accountName, System.currentTimeMillis())
            prefs.edit().putString(LOGINS_KEY, RememberedLogins.encode(rememberedLogins)).apply()
        }
        prefs.edit().putString(ACCOUNT_KEY, address).putString(WORKSPACE_KEY, reply.tenantId)
            .putString(ACCOUNT_NAME_KEY, reply.accountName).putString(TOKEN_KEY, reply.token).apply()
        // needsKey reads the workspace just set. enrol reaches afterKey only when it succeeds.
        if (needsKey()) enrol() else afterKey()
    }

    fun forgetLogin(email: String) {
        rememberedLogins = RememberedLogins.forgetting(rememberedLogins, email)
        prefs.edit().putString(LOGINS_KEY, RememberedLogins.encode(rememberedLogins)).apply()
    }

    /** Signs the account out of this phone; the device key stays in the keyring. */
    fun signOut(notice: String? = null) {
        sessionToken = null
        signedInAccount = ""
        // signedInAccount is already empty, so the refreshEvents inside endEvent fetches nothing.
        endEvent()
        signedInWorkspaceId = null
        accountName = null
        enrolNotice = null
        signedOutNotice = notice
        // Cleared so the next account never sees this account's list.
        events = emptyList()
        prefs.edit().remove(ACCOUNT_KEY).remove(WORKSPACE_KEY).remove(ACCOUNT_NAME_KEY).remove(TOKEN_KEY).apply()
    }

    /** Asks the server for this phone's device key (licence seats permitting). */
    fun enrol() = launchOwned {
        // Without a token nothing happens, and [enrolling] stays false.
        val token = sessionToken ?: return@launchOwned
        enrolling = true
        val outcome = DeviceEnroll.enroll(
            serverUrl, rename.label, token, deviceKey.orEmpty(),
            handsetId = HandsetId.current(handsetStore),
        )
        enrolling = false
        enrolNotice = AutoEnrol.notice(outcome)
        if (outcome is EnrollOutcome.Enrolled) {
            ring = DeviceKeyring.with(outcome.key, serverUrl, ring)
            // When the reply names no workspace, the key is filed under the signed-in one.
            ringByWorkspace = DeviceKeyring.withWorkspaceKey(outcome.key, outcome.tenantId ?: signedInWorkspaceId, ringByWorkspace)
            DeviceKeyring.save(app, ring)
            DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
            useKey(outcome.key)
            // The prompt decision reads the flag before it is set below, so shouldShow is always
            // handed true after the first enrolment.
            showNamePrompt = DeviceNamePrompt.shouldShow(outcome, prefs.getBoolean(NAME_PROMPT_KEY, false))
            prefs.edit().putBoolean(NAME_PROMPT_KEY, true).apply()
            afterKey()
        }
    }

    /**
     * The client is rebuilt on every key change. A null key leaves no client, which stops every
     * call gated on [client].
     */
    private fun useKey(key: String?) {
        deviceKey = key
        client = key?.let { ApiClient(serverUrl, it) }
    }

    private val handsetStore = object : HandsetId.Store {
        override fun load(): String? = prefs.getString(HANDSET_KEY, null)
        override fun save(id: String) { prefs.edit().putString(HANDSET_KEY, id).apply() }
    }

    /** The key is in place: read the account's device name and its events. */
    private fun afterKey() {
        // Runs even with no client; refreshEvents returns on its own then.
        refreshEvents()
        val api = client ?: return
        launchOwned {
            // sessionId may still be null before this phone's first session.
            configureQueue(api, sessionId)
            // If fetching the account's label fails, the local name is kept.
            runCatching { api.me(sessionToken) }.getOrNull()?.let { rename = RenameQueue.adopt(it.label, rename) }
        }
    }

    // ---- device name -------------------------------------------------------------

    var rename by mutableStateOf(
        (prefs.getString(LABEL_KEY, null) ?: Build.MODEL.orEmpty()).let { RenameQueueState(null, null, null, it, it) },
    )
        private set

    /** True when the last name sent was refused as taken. */
    var renameRefused by mutableStateOf(false)
        private set

    fun updateDeviceLabel(raw: String) {
        val name = DeviceLabelRules.sanitize(raw) ?: return
        rename = RenameQueue.queue(rename, name, deviceKey.orEmpty())
        sendRename()
    }

    private fun sendRename() {
        val api = client ?: return
        val key = deviceKey.orEmpty()
        // The returned state is kept even when nothing is sent.
        val (state, go) = RenameQueue.beforeSend(rename, key)
        rename = state
        val sent = state.pending ?: return
        if (!go) return
        launchOwned {
            val outcome = RelabelOutcome.of(runCatching { api.relabel(sent, state.deviceLabel) })
            // Both the key used for the send and the key now are passed, so a key change during
            // the call reaches RenameQueue.
            rename = RenameQueue.apply(rename, sent, key, deviceKey.orEmpty(), outcome)
            renameRefused = outcome == RelabelOutcome.NameTaken
            // Saved after every answer, refusals and failures included.
            prefs.edit().putString(LABEL_KEY, rename.label).apply()
        }
    }

    // ---- events ------------------------------------------------------------------

    /** The event list for the signed-in account (the cached one while offline). */
    var events by mutableStateOf<List<EventDto>>(emptyList())
        private set

    /** Says the list shown is the cached one, and from when. */
    var eventsNote by mutableStateOf<String?>(null)
        private set

    /** The event last opened, offered to continue. */
    var lastEvent by mutableStateOf(prefs.getString(LAST_EVENT_KEY, null)?.let { runCatching { EventDto.fromJson(JSONObject(it)) }.getOrNull() })
        private set

    var event by mutableStateOf<EventDto?>(null)
        private set

    /** Why the last event could not be opened. */
    var beginError by mutableStateOf<String?>(null)
        private set

    /** The session uploads go under: the last one this phone started. */
    private var sessionId: String? = prefs.getString(SESSION_KEY, null)
    private var heartbeat: Job? = null

    /** The folder new photos go into: the event's active one. */
    val currentFolder: FolderDto?
        get() = event?.takeIf { it.foldersEnabled }?.folders?.firstOrNull { it.isActive }

    fun isConfigured(): Boolean = client != null && event != null

    fun refreshEvents() {
        // Signed out or keyless: no fetch, and the list shown is left as it is.
        val api = client?.takeIf { isSignedIn() } ?: return
        // The cache slot is per account and workspace, so cached lists never cross accounts.
        val slot = EventListCache.key(signedInAccount, signedInWorkspaceId)
        launchOwned {
            // Taken once, so the cache stamp and the stale note use the same clock reading.
            val now = System.currentTimeMillis()
            try {
                events = api.listEvents()
                eventsNote = null
                prefs.edit().putString(slot, EventListCache.encode(events, now)).apply()
            } catch (e: Exception) {
                // A revoked key ends in sign-out instead of falling back to the cache.
                if (AutoEnrol.isRevokedKey(e)) return@launchOwned keyRemoved()
                // With no cached list, the list and note are left unchanged.
                EventListCache.decode(prefs.getString(slot, null))?.let {
                    events = it.events
                    eventsNote = EventListCache.staleNote(it.fetchedAtMillis, now)
                }
            }
        }
    }

    /** An admin removed this phone's key: drop it and sign out with the notice. */
    private fun keyRemoved() {
        // The key is dropped from both rings before sign-out, so a later candidateKey cannot pick
        // it again.
        ring = DeviceKeyring.forgetKey(deviceKey, ring)
        ringByWorkspace = DeviceKeyring.forgetKey(deviceKey, ringByWorkspace)
        DeviceKeyring.save(app, ring)
        DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
        useKey(null)
        signOut(DeviceRemoval.notice(accountName))
    }

    /** A new one-day event for today: queued for the server (CREATE_EVENT), and opened. */
    fun createEvent(name: String, clientName: String) {
        // The day is taken in UTC, not local time. At 20:00 in UTC−5 it is already 01:00 the next
        // day in UTC, so the event is dated tomorrow.
        val today = LocalDate.now(ZoneOffset.UTC)
        // beginNow uses this same id, so the queued CREATE_EVENT and the session point at one
        // event.
        val ev = EventDto(
            UUID.randomUUID().toString(), name.trim(), clientName.trim(),
            today.atStartOfDay().atOffset(ZoneOffset.UTC).toString(),
            today.atTime(23, 59, 59).atOffset(ZoneOffset.UTC).toString(), isLive = false,
        )
        launchOwned {
            queue.enqueueCreateEvent(ev.id, ev.name, ev.clientName, ev.firstDay, ev.lastDay)
            // The session is asked for only after awaitDrain returns.
            queue.awaitDrain()
            beginNow(ev)
        }
    }

    /** Opens [ev]: starts a session for it, points the queue at it and starts the heartbeat. */
    fun beginNow(ev: EventDto) = launchOwned {
        // No client: nothing changes, and beginError included.
        val api = client ?: return@launchOwned
        val sid = runCatching { api.startSession(ev.id, rename.label, BuildConfig.VERSION_NAME) }
            .getOrElse { beginError = it.message; return@launchOwned }
        beginError = null
        // Saved so that afterKey after a restart points the queue at this session.
        sessionId = sid
        prefs.edit().putString(SESSION_KEY, sid).apply()
        configureQueue(api, sid)
        startHeartbeat(api, sid)
        // Set last, so isConfigured stays false until the session, queue and heartbeat are in
        // place.
        event = ev
        lastEvent = ev
        prefs.edit().putString(LAST_EVENT_KEY, ev.toJson().toString()).apply()
    }

    /**
     * Points the queue at [api] under session [sid]; before this phone's first session there is
     * none, and only a new event's CREATE_EVENT goes. Each refresh also ticks the cellular fallback.
     */
    private suspend fun configureQueue(api: ApiClient, sid: String?) =
        queue.configure(api, sid) { snap ->
            viewModelScope.launch(Dispatchers.Main, block = AppStorePublishQueueStateClosure(this, snap))
            viewModelScope.launch(Dispatchers.Main) {
                // If the network lookup throws, it counts as "none".
                cellular.tick(System.currentTimeMillis(), snap, runCatching { DevicePower.network(app) }.getOrDefault("none"), printBox.isConnected, event != null)
            }
        }

    private fun startHeartbeat(client: ApiClient, sid: String) {
        // Cancelling first keeps at most one heartbeat running.
        heartbeat?.cancel()
        heartbeat = viewModelScope.launch(block = AppStoreStartHeartbeatClosure(client, sid, this))
    }

    /** Back to the event home. */
    fun endEvent() {
        // The session id and the queue's target are kept; only the heartbeat and the open event
        // end.
        heartbeat?.cancel()
        heartbeat = null
        event = null
        refreshEvents()
    }

    // ---- photos ------------------------------------------------------------------

    val roll = Roll(File(app.filesDir, "roll"), viewModelScope)
    val queue = OpQueue(File(app.filesDir, "queue"), viewModelScope)
    var queueState by mutableStateOf(QueueSnapshot())
    val branded = BrandedStore()
    /**
     * Held in memory only, so a restart forgets which shots were recovered.
     */
    private val recoveredOpIds = mutableListOf<String>()


    /** Copies of phone-shutter shots into the phone's library, while the switch is on. */
    private val libraryCopies = PhoneLibraryCopies(viewModelScope, { MediaStorePhotoLibrarySaver(app) }, Dispatchers.IO, Dispatchers.Main) {
        // A failed copy stores the notice and turns the switch off.
        savePhoneNotice = it
        updateSavePhoneShots(false)
    }

    /** Keeps a new shot in the roll and queues its upload with the camera's stored clock correction
     *  ([align], seconds); recovered shots can be undone. */
    fun handleCaptured(bytes: ByteArray, name: String, align: Double? = null, recovery: Boolean = false) {
        // With no open event the shot is dropped; nothing is stored or queued.
        val ev = event ?: return
        // Read now, so the shot goes to the folder active at capture even if that changes before
        // the coroutine runs.
        val folder = currentFolder
        val opId = UUID.randomUUID().toString()
        if (recovery) recoveredOpIds += opId
        // The shutter tap is known on the capturing thread only; tethered shots carry the stored correction.
        val tapAt = PhoneShutterTap.atMillis()
        // A phone tap wins over a correction, and a correction over the Wi-Fi card default.
        val origin = when {
            tapAt != null -> PhotoOrigin.PHONE_SHUTTER
            align != null -> PhotoOrigin.TETHERED
            else -> PhotoOrigin.WIFI_CARD
        }
        launchOwned {
            guardedCapture(name, onFailure = {}) {
                val stamp = groups.stamp(bytes, origin, tapAt, align)
                val stored = roll.add(opId, bytes, name, folder?.id, folder?.name, stamp.shotAtMillis, stamp.group)
                // The correction is rounded to whole seconds, e.g. 2.6 → 3.
                val queued = queue.enqueueUpload(opId, ev.id, bytes, name, folder?.id, align?.roundToInt(), stamp.group)
                // A shot neither kept nor queued is only logged.
                if (CaptureLoss.isLost(stored, queued)) Tlog.w("handleCaptured: $name was not kept")
                libraryCopies.offer(origin, SaveToPhone.effective(savePhoneShots, phoneCameraEnabled), stored, queued, ev.name,
                    stamp.shotAtMillis ?: System.currentTimeMillis(), { roll.rawData(opId) })
                Telemetry.mark(viewModelScope, "capture", client, ev.id, mapOf("name" to name, "stored" to stored))
                // True when either the roll or the queue kept the shot.
                stored || queued
            }
        }
    }

    fun deletePhotos(ids: Set<String>) {
        val ev = event ?: return
        // Photos leave the roll at once; the server deletes are queued afterwards.
        ids.forEach { roll.remove(it) }
        launchOwned { ids.forEach { queue.enqueueDelete(ev.id, it) } }
    }

    /** Queues the kept photos' uploads again, those not already waiting. */
    fun resend(ids: Set<String>) {
        val ev = event ?: return
        // Ids already waiting to upload, or not in the roll, are skipped, so a photo is never
        // queued twice here.
        roll.items.filter { it.id in ids && it.id !in queueState.pendingUploadIds }.forEach { item ->
            launchOwned {
                // A photo whose bytes cannot be read is skipped.
                val jpeg = resendJpeg(item) ?: return@launchOwned
                // Resent without a clock correction or a group.
                queue.enqueueUpload(item.id, ev.id, jpeg, item.name, item.folderId)
            }
        }
    }

    private suspend fun resendJpeg(item: RollItem): ByteArray? = withContext(Dispatchers.IO, AppStoreReadRawJpegClosure(this, item))

    /** Moves the photos to folder [folderId], or back to the event's main photos when null. */
    fun movePhotos(ids: Set<String>, folderId: String?) {
        val ev = event ?: return
        // A null or unknown folder id gives a null name.
        val folderName = ev.folders.firstOrNull { it.id == folderId }?.name
        ids.forEach { roll.updateFolder(it, folderId, folderName) }
        launchOwned { ids.forEach { queue.enqueueMove(ev.id, it, folderId) } }
    }

    /** Queues a spot of the person at ([x], [y]) on photo [id]; false when no event is open. */
    fun spot(id: String, destination: String, x: Double, y: Double): Boolean {
        val ev = event ?: return false
        roll.noteSpot(id)
        launchOwned { queue.enqueueSpot(ev.id, id, destination, x, y) }
        return true
    }

    /** Takes back the shots a reconnect recovered. */
    fun undoRecovery() {
        deletePhotos(recoveredOpIds.toSet())
        forgetRecoveredOpIds()
    }

    fun forgetRecoveredOpIds() = recoveredOpIds.clear()

    // ---- settings ----------------------------------------------------------------

    var phoneCameraEnabled by mutableStateOf(prefs.getBoolean(PHONE_KEY, true))
        private set
    var tetheredEnabled by mutableStateOf(prefs.getBoolean(TETHERED_KEY, true))
        private set
    var wifiCardEnabled by mutableStateOf(prefs.getBoolean(WIFI_CARD_KEY, false))
        private set
    val enabledSources: List<CaptureSource>
        get() = CaptureSourceRules.enabledSources(phoneCameraEnabled, tetheredEnabled, wifiCardEnabled)

    fun updatePhoneCameraEnabled(on: Boolean) { phoneCameraEnabled = on; save(PHONE_KEY, on) }
    fun updateTetheredEnabled(on: Boolean) { tetheredEnabled = on; save(TETHERED_KEY, on) }
    fun updateWifiCardEnabled(on: Boolean) { wifiCardEnabled = on; save(WIFI_CARD_KEY, on) }

    var keepScreenOn by mutableStateOf(prefs.getBoolean(DuringEventCopy.KEEP_SCREEN_ON_KEY, true))
        private set

    fun updateKeepScreenOn(on: Boolean) { keepScreenOn = on; save(DuringEventCopy.KEEP_SCREEN_ON_KEY, on) }

    /** Also keep a copy of each shot in the phone's own photo library. */
    var savePhoneShots by mutableStateOf(prefs.getBoolean(SaveToPhone.PREFS_KEY, false))
        private set

    /** Why the switch went off: a copy failed. */
    var savePhoneNotice by mutableStateOf<String?>(null)
        private set

    fun updateSavePhoneShots(on: Boolean) { savePhoneShots = on; save(SaveToPhone.PREFS_KEY, on) }

    var ptpRecordingEnabled by mutableStateOf(prefs.getBoolean(PtpRecorder.PREFS_KEY, false))
        private set

    fun updatePtpRecordingEnabled(on: Boolean) {
        ptpRecordingEnabled = on
        save(PtpRecorder.PREFS_KEY, on)
        // The recorder's global flag follows the switch; init restores it at start.
        PtpRecorder.isEnabled = on
    }

    /**
     * TelemetryPolicy decides from the stored choice, so the shown value can differ from what was
     * saved.
     */
    var telemetryEnabled by mutableStateOf(TelemetryPolicy.isEnabled(prefs.getBoolean(Telemetry.PREFS_KEY, false)))
        private set

    fun updateTelemetryEnabled(on: Boolean) {
        telemetryEnabled = on
        save(Telemetry.PREFS_KEY, on)
        Telemetry.isEnabled = on
        // Turning telemetry on also starts it; off stops it at once.
        if (on) startTelemetry() else Telemetry.stop()
    }

    private fun startTelemetry() = Telemetry.start(viewModelScope, { client }, { event?.id })

    private fun save(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()

    // ---- background --------------------------------------------------------------

    /** Asks to send over cellular when uploads stall on weak Wi-Fi; the route, once agreed. */
    val cellular = CellularUploadsController(app, prefs)

    /** Whether the phone has a working network (null until known). */
    var networkReachable by mutableStateOf<Boolean?>(null)
        private set
    private val network = NetworkWatch(app) { online, wake ->
        viewModelScope.launch {
            networkReachable = online
            // A wake kicks the queue even while offline.
            if (online || wake) queue.kick()
        }
    }

    /**
     * Property initializers and init blocks run in source order. This block sees only what is
     * declared above it; printBox and groups are not set yet.
     */
    init {
        BuildChannel.init(app)
        SessionTail.install(app)
        // These flags live outside the store, so they are set from the saved choices on each
        // start.
        Telemetry.isEnabled = telemetryEnabled
        PtpRecorder.isEnabled = ptpRecordingEnabled
        startTelemetry()
        BacklogReporter.start(viewModelScope, { client }) { queueState.uploadsByEvent }
        network.start()
        // After a restart, the saved sign-in picks up the queue, the device name and the event
        // list.
        if (isSignedIn()) afterKey()
    }

    /** The app is in front again: mark the session open, send what waits, refresh the home. */
    fun resumeAfterForeground() {
        SessionTail.onStart()
        queue.kick()
        sendRename()
        // With an event open, groups are reconciled and the event list is not refreshed.
        if (event == null) refreshEvents() else reconcileHost.onForeground()
        launchOwned {
            // With no event open, the last one opened is reported.
            SessionTailReporter.attempt(client, event?.id ?: lastEvent?.id, SessionTail.processFlags(), app.filesDir)
            RecordingUploader.attempt(client, event?.id, PtpRecorder.directory(app), force = true)
        }
    }

    override fun onCleared() {
        SessionTail.onStop()
        network.stop()
        Telemetry.stop()
        BacklogReporter.stop()
    }

    /**
     * Every store coroutine lives in viewModelScope and is cancelled when the store is cleared.
     */
    fun launchOwned(block: suspend () -> Unit): Job = viewModelScope.launch(block = AppStoreLaunchOwnedClosure(block))

    // ---- update nudge and problem reports ----------------------------------------

    /** A newer build the server offers, until it is snoozed. */
    var updateOffer by mutableStateOf<UpdateOffer?>(null)
        private set

    /** Where "Update now" goes: the offer's download on this server; null when its url is refused. */
    fun updateTarget(): String? = updateOffer?.let { UpdateCheck.target(serverUrl, it.url) }

    /** "Later": this build is not offered again; a newer one is. */
    fun snoozeUpdate() {
        // Only that build number is snoozed; a higher build is offered again.
        updateOffer?.let { prefs.edit().putLong(UPDATE_SNOOZED_KEY, it.build).apply() }
        updateOffer = null
    }

    /** Asks the server for its latest build, at most once an hour. */
    private suspend fun checkForUpdate() {
        val api = client ?: return
        val now = System.currentTimeMillis()
        // -1 marks "never asked" and is passed on as null.
        if (!UpdateCheck.shouldAsk(now, prefs.getLong(UPDATE_ASKED_KEY, -1).takeIf { it >= 0 })) return
        // The ask time is saved before the request, so a failing request is not retried until the
        // gap has passed, restarts included.
        prefs.edit().putLong(UPDATE_ASKED_KEY, now).apply()
        // A failed fetch or parse leaves the current offer as it is.
        val offer = runCatching { UpdateCheck.parse(api.latestBuild()) }.getOrNull() ?: return
        @Suppress("DEPRECATION")
        val mine = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toLong()
        val snoozed = prefs.getLong(UPDATE_SNOOZED_KEY, -1) == offer.build
        updateOffer = offer.takeIf { UpdateCheck.shouldShow(UpdateCheck.isBehind(mine, it.build), snoozed) }
    }

    /** Problem reports not sent yet; they go out when the phone is back online. */
    val problemOutbox = ProblemOutbox(object : ProblemOutbox.Storage {
        override fun load(): String? = prefs.getString(PROBLEM_OUTBOX_KEY, null)
        override fun save(text: String) { prefs.edit().putString(PROBLEM_OUTBOX_KEY, text).apply() }
    })

    init {
        viewModelScope.launch {
            // Loops until the scope is cancelled. shouldAsk is the real limit; the delay only
            // paces the checks.
            while (true) {
                checkForUpdate()
                delay(UpdateCheck.MIN_GAP_MS)
            }
        }
        viewModelScope.launch {
            // snapshotFlow emits only on change. If a client appears while already online, nothing
            // is flushed until reachability changes again.
            snapshotFlow { networkReachable }.collect { online ->
                val api = client
                if (online == true && api != null) ProblemReports.flush(problemOutbox) { ProblemReports.classify(api.postProblemReport(it)) }
            }
        }
    }

    companion object {
        const val PREFS = "smplabs"
        const val SERVER_URL_KEY = "serverUrl"
        private const val ACCOUNT_KEY = "signedInAccount"
        private const val WORKSPACE_KEY = "signedInWorkspaceId"
        private const val ACCOUNT_NAME_KEY = "accountName"
        private const val TOKEN_KEY = "sessionToken"
        private const val LOGINS_KEY = "rememberedLogins"
        private const val HANDSET_KEY = "handsetId"
        private const val LABEL_KEY = "deviceLabel"
        private const val NAME_PROMPT_KEY = "deviceNamePromptShown"
        private const val LAST_EVENT_KEY = "lastEvent"
        private const val SESSION_KEY = "sessionId"
        private const val PHONE_KEY = "phoneCameraEnabled"
        private const val TETHERED_KEY = "tetheredEnabled"
        private const val WIFI_CARD_KEY = "wifiCardEnabled"
        private const val UPDATE_ASKED_KEY = "updateAskedAt"
        private const val UPDATE_SNOOZED_KEY = "updateSnoozedBuild"
        private const val PROBLEM_OUTBOX_KEY = "problemOutbox"
    }

    // ---- printing ----------------------------------------------------------------

    /** The print box, which also holds the phone's printing settings; it prints the roll's photos,
     *  branded from the server once they are uploaded. */
    val printBox = PrintBox(app).apply {
        loadOriginal = roll::rawData
        serverConfig = { serverUrl to deviceKey.orEmpty() }
        serverPhotoId = queue::serverPhotoId
    }
    val usbPrintBox = UsbPrintBox(app, printBox)

    /** The open event's print stations as last heard; [printStationsFresh] is false while that is
     *  the list kept from before. */
    var printStations by mutableStateOf<PrintStationsReply?>(null)
        private set
    var printStationsFresh by mutableStateOf(false)
        private set

    /** The station this phone's prints go to, as chosen here and confirmed by the server. */
    var printRouteChoice by mutableStateOf(PrintRouteChoice())
        private set
    private var printStationsEventId: String? = null

    /** Asks the server for the event's stations; the last list heard (kept per event) stays shown
     *  until it answers, and a route choice still waiting is sent again. */
    fun refreshPrintStations() {
        val api = client ?: return
        val ev = event ?: return
        // The cached list and route are loaded only when the event changes, so a fresh list is not
        // overwritten by the cache.
        if (printStationsEventId != ev.id) {
            printStationsEventId = ev.id
            // Stations and route are cached under per-event keys.
            printStations = prefs.getString("printStations.${ev.id}", null)?.let(PrintStationsReply::fromJson)
            printStationsFresh = false
            printRouteChoice = PrintRouteChoice.fromJson(prefs.getString("printRoute.${ev.id}", null))
        }
        launchOwned {
            val reply = runCatching { api.printStations(ev.id) }.getOrNull() ?: return@launchOwned
            // An answer for an event no longer open is dropped, neither shown nor cached.
            if (event?.id != ev.id) return@launchOwned
            printStations = reply
            printStationsFresh = true
            prefs.edit().putString("printStations.${ev.id}", reply.toJson().toString()).apply()
            keepPrintRoute(ev.id, printRouteChoice.adoptServer(reply.route))
            if (printRouteChoice.hasPending) sendPrintRoute(api, ev.id)
        }
    }

    /** This phone's prints go to [station] (null: the event's default), once the server keeps it. */
    fun choosePrintRoute(station: String?) {
        val ev = event ?: return
        keepPrintRoute(ev.id, printRouteChoice.choose(station))
        client?.let { sendPrintRoute(it, ev.id) }
    }

    private fun sendPrintRoute(api: ApiClient, eventId: String) {
        // Captured before the call, so the confirmation is matched against the station actually
        // sent.
        val asked = printRouteChoice.pendingStation
        launchOwned {
            val kept = runCatching { api.setPrintRoute(eventId, asked) }.getOrNull()
            if (event?.id != eventId) return@launchOwned
            // A failed call goes through failed(), so nothing is marked as confirmed.
            keepPrintRoute(eventId, kept?.let { printRouteChoice.confirmed(asked, it.station) } ?: printRouteChoice.failed())
        }
    }

    private fun keepPrintRoute(eventId: String, choice: PrintRouteChoice) {
        printRouteChoice = choice
        prefs.edit().putString("printRoute.$eventId", choice.toJson().toString()).apply()
    }

    /** Sends the photos to the event's print station through the server; a photo not uploaded yet
     *  has no server copy to print and is left out. */
    fun printViaStation(opIds: List<String>, copies: Int, branded: Boolean) {
        val api = client ?: return
        val ev = event ?: return
        // Read once; the whole batch goes to the same station.
        val station = printRouteChoice.shown
        launchOwned {
            for (opId in opIds) {
                val photoId = queue.serverPhotoId(opId)
                if (photoId == null) {
                    Tlog.w("print via station: $opId is not uploaded yet")
                    continue
                }
                // Each job gets its own new id.
                runCatching { api.sendPrintJob(PrintJobBody.build(ev.id, photoId, copies, branded, UUID.randomUUID().toString(), station)) }
                    .onSuccess { Tlog.d("print via station: $opId is job $it") }
                    .onFailure { Tlog.w("print via station: $opId was not sent", it) }
            }
            // Refreshed once after the whole batch.
            refreshPrintStations()
        }
    }

    /** The server confirmed printing is on for [eventId]. */
    fun confirmEventPrintingOn(eventId: String) {
        event = event?.let { if (it.id == eventId) it.copy(printingEnabled = true) else it }
        events = events.map { if (it.id == eventId) it.copy(printingEnabled = true) else it }
    }
    // ---- gallery and photo viewer: branded images, event photos, highlights ---------------------

    init {
        branded.server = { deviceKey?.let { serverUrl to it } }
    }

    /** The Everyone tab's last pages (per account) and its thumbnails. */
    val eventGalleryCache = EventGalleryCache(File(app.filesDir, "event-gallery"))
    val eventThumbs = EventThumbs(File(app.cacheDir, "event-thumbs"), ::eventMediaBytes)

    /** A media path the server handed out (thumb_path, web_path), fetched with this phone's key. */
    suspend fun eventMediaBytes(path: String): ByteArray = checkNotNull(client) { "no device key" }.media(path)

    // Star state by HighlightRules key: sent and not yet answered, answered, refused.
    private val highlightPending = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()
    private val highlightAnswers = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()
    private val highlightRefusals = androidx.compose.runtime.mutableStateMapOf<String, String>()

    private fun highlightKeys(rollId: String?, serverId: String?): List<String> = listOfNotNull(
        rollId?.let(HighlightRules::rollKey),
        (serverId ?: rollId?.let { queueState.serverPhotoIds[it] })?.let(HighlightRules::serverKey),
    )

    fun highlightState(rollId: String?, serverId: String?, listValue: Boolean?): HighlightState {
        val keys = highlightKeys(rollId, serverId)
        return HighlightRules.state(
            keys.firstNotNullOfOrNull { highlightPending[it] }, keys.firstNotNullOfOrNull { highlightAnswers[it] }, listValue,
        )
    }

    fun highlightRefusal(rollId: String?, serverId: String?): String? =
        highlightKeys(rollId, serverId).firstNotNullOfOrNull { highlightRefusals[it] }

    fun acknowledgeHighlightRefusal(rollId: String?, serverId: String?) =
        highlightKeys(rollId, serverId).forEach { highlightRefusals.remove(it) }

    /** Stars or unstars roll photo [rollId]; the star is sent once the photo has its server id. */
    fun setHighlighted(rollId: String, on: Boolean) = sendHighlight(HighlightRules.rollKey(rollId), on) {
        // Polls once a second until the photo has a server id or leaves the roll. In the second
        // case null is returned and shown as a refusal.
        var id = queueState.serverPhotoIds[rollId]
        while (id == null && roll.items.any { it.id == rollId }) {
            kotlinx.coroutines.delay(1_000)
            id = queueState.serverPhotoIds[rollId]
        }
        id
    }

    fun setHighlightedByServerId(serverId: String, on: Boolean) = sendHighlight(HighlightRules.serverKey(serverId), on) { serverId }

    private fun sendHighlight(key: String, on: Boolean, serverId: suspend () -> String?) {
        highlightPending[key] = on
        // A new attempt clears any earlier refusal for this key.
        highlightRefusals.remove(key)
        launchOwned {
            val answer = try {
                // No server id or no client also gives null, shown as a refusal like a server
                // error. Only ApiError is caught here.
                serverId()?.let { id -> client?.setHighlight(id, on) }
            } catch (e: ApiError) {
                null
            }
            highlightPending.remove(key)
            if (answer != null) highlightAnswers[key] = answer.highlighted
            else highlightRefusals[key] = HighlightRules.refusalText(on)
        }
    }

    // ---- groups --------------------------------------------------------------------------------

    private val groupStore = GroupStore(File(app.filesDir, "groups"))

    /** Photo groups of the open event: the open group, the group each shot is filed under, and
     *  the group calls, which go out through the queue. */
    val groups = GroupController(
        { groupStore }, viewModelScope,
        owner = { event?.takeIf { isSignedIn() }?.let { GroupOwner.of(signedInAccount, signedInWorkspaceId, it.id) } },
        groupMode = { event?.groupMode == true },
        idleMinutes = { event?.groupIdleMinutes ?: 3 },
        roll = roll,
    )

    private val groupPrefs = object : StringStore {
        override fun get(key: String): String? = prefs.getString(key, null)
        override fun set(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    }
    val groupGapMemory = GroupGapMemory(groupPrefs)
    val groupServerMemory = GroupServerMemory(groupPrefs)

    /** Reconcile passes: after an event opens, and after a group ends. */
    private val reconcileHost = GroupReconciler().let { reconciler ->
        GroupReconcileHost.bind(
            reconciler, groups, { event?.id },
            { id -> groups.fetchServerPhotos(id).orEmpty() },
            { id -> client?.let { api -> GroupNet.orNull { api.listGroups(id) } } },
            { queue.groupNotes() },
        )
        GroupReconcileHost(viewModelScope, reconciler, { event?.groupMode == true }, { queue.snapshot().serverPhotoIds })
    }

    init {
        groups.wireQueue(queue) { event?.id.orEmpty() }
        groups.restampUpload = { id, assignment -> queue.restampUpload(id, assignment) }
        groups.restampUploadToUngrouped = { queue.restampUpload(it, null) }
        groups.groupWork = { queue.groupWork(it) }
        groups.serverPhotoIds = { queue.snapshot().serverPhotoIds }
        groups.fetchServerPhotos = { id ->
            client?.let { api ->
                GroupNet.orNull { api.serverPhotos(id).map { ReconcileServerPhoto(it.id, it.groupId, it.uploadedByThisDevice) } }
            }
        }
        groups.onOpenGroupEnded = { reconcileHost.onGroupEnded() }
        queue.groupStore = groupStore
        queue.groupOwner = { groups.owner() }
        queue.onGroupEvent = { e -> viewModelScope.launch { groups.onQueueEvent(e) } }
        viewModelScope.launch {
            // On every event change, groups are refreshed first, then a reconcile is started or
            // stopped.
            androidx.compose.runtime.snapshotFlow { event?.id }.collect {
                groups.refresh()
                if (it != null) reconcileHost.onEventOpened() else reconcileHost.onEventLeft()
            }
        }
    }
}
