package com.soltelix.labscapture

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one store: it owns the server client, the sign-in and device key, the open event and
 * its session, the roll and the upload queue, and the settings (prefs "smplabs"), and starts the
 * background reporters. Everything the screens read is Compose state.
 */
class AppStore(val app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** What a sign-in step came to; [message] is the sentence for the operator. */
    sealed class SignInOutcome {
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
        val sentKey = DeviceKeyring.key(serverUrl, ring) ?: deviceKey
        launchOwned {
            val outcome = try {
                when (val reply = ApiClient(serverUrl, sentKey.orEmpty()).signIn(address, password, tenantId)) {
                    is SignInReply.Choose -> SignInOutcome.ChooseAccount(reply.accounts)
                    is SignInReply.Token -> {
                        signedIn(address, reply, SignInKeys.keyToAdopt(sentKey, reply.keyBound), rememberAccount)
                        SignInOutcome.SignedIn
                    }
                }
            } catch (e: ApiError) {
                SignInOutcome.Failed((e as? ApiError.Http)?.serverMessage ?: e.message.orEmpty())
            }
            onOutcome(outcome)
        }
    }

    private fun signedIn(address: String, reply: SignInReply.Token, key: String?, remember: Boolean) {
        sessionToken = reply.token
        signedInAccount = address
        signedInWorkspaceId = reply.tenantId
        accountName = reply.accountName
        signedOutNotice = null
        if (key != null) ringByWorkspace = DeviceKeyring.adoptWorkspaceKey(key, reply.tenantId, ringByWorkspace)
        DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
        useKey(DeviceKeyring.keyToSend(reply.tenantId, ringByWorkspace, key, reply.tenantId))
        if (remember) {
            rememberedLogins = RememberedLogins.remembering(rememberedLogins, address, reply.accountName, System.currentTimeMillis())
            prefs.edit().putString(LOGINS_KEY, RememberedLogins.encode(rememberedLogins)).apply()
        }
        prefs.edit().putString(ACCOUNT_KEY, address).putString(WORKSPACE_KEY, reply.tenantId)
            .putString(ACCOUNT_NAME_KEY, reply.accountName).putString(TOKEN_KEY, reply.token).apply()
        if (needsKey()) enrol() else afterKey()
    }

    fun forgetLogin(email: String) {
        rememberedLogins = RememberedLogins.forgetting(rememberedLogins, email)
        prefs.edit().putString(LOGINS_KEY, RememberedLogins.encode(rememberedLogins)).apply()
    }

    /** Signs the account out of this phone; the device key stays in the keyring. */
    fun signOut(notice: String? = null) {
        endEvent()
        sessionToken = null
        signedInAccount = ""
        signedInWorkspaceId = null
        accountName = null
        enrolNotice = null
        signedOutNotice = notice
        events = emptyList()
        prefs.edit().remove(ACCOUNT_KEY).remove(WORKSPACE_KEY).remove(ACCOUNT_NAME_KEY).remove(TOKEN_KEY).apply()
    }

    /** Asks the server for this phone's device key (licence seats permitting). */
    fun enrol() = launchOwned {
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
            ringByWorkspace = DeviceKeyring.withWorkspaceKey(outcome.key, outcome.tenantId ?: signedInWorkspaceId, ringByWorkspace)
            DeviceKeyring.save(app, ring)
            DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
            useKey(outcome.key)
            showNamePrompt = DeviceNamePrompt.shouldShow(outcome, prefs.getBoolean(NAME_PROMPT_KEY, false))
            prefs.edit().putBoolean(NAME_PROMPT_KEY, true).apply()
            afterKey()
        }
    }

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
        refreshEvents()
        val api = client ?: return
        launchOwned {
            configureQueue(api, sessionId)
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
        val (state, go) = RenameQueue.beforeSend(rename, key)
        rename = state
        val sent = state.pending ?: return
        if (!go) return
        launchOwned {
            val outcome = RelabelOutcome.of(runCatching { api.relabel(sent, state.confirmed) })
            rename = RenameQueue.apply(rename, sent, key, deviceKey.orEmpty(), outcome)
            renameRefused = outcome == RelabelOutcome.NameTaken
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
    var lastEvent by mutableStateOf(prefs.getString(LAST_EVENT_KEY, null)?.let { runCatching { EventDto.fromJson(org.json.JSONObject(it)) }.getOrNull() })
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
        val api = client ?: return
        val slot = EventListCache.key(signedInAccount, signedInWorkspaceId)
        launchOwned {
            val now = System.currentTimeMillis()
            try {
                events = api.listEvents()
                eventsNote = null
                prefs.edit().putString(slot, EventListCache.encode(events, now)).apply()
            } catch (e: Exception) {
                if (AutoEnrol.isRevokedKey(e)) return@launchOwned keyRemoved()
                EventListCache.decode(prefs.getString(slot, null))?.let {
                    events = it.events
                    eventsNote = EventListCache.staleNote(it.fetchedAtMillis, now)
                }
            }
        }
    }

    /** An admin removed this phone's key: drop it and sign out with the notice. */
    private fun keyRemoved() {
        ring = ring.filterValues { it != deviceKey }
        ringByWorkspace = DeviceKeyring.forgetKey(deviceKey, ringByWorkspace)
        DeviceKeyring.save(app, ring)
        DeviceKeyring.saveByWorkspace(app, ringByWorkspace)
        useKey(null)
        signOut(DeviceRemoval.notice(accountName))
    }

    /** A new one-day event for today: queued for the server (CREATE_EVENT), and opened. */
    fun createEvent(name: String, clientName: String) {
        val today = LocalDate.now(ZoneOffset.UTC)
        val ev = EventDto(
            UUID.randomUUID().toString(), name.trim(), clientName.trim(),
            today.atStartOfDay().atOffset(ZoneOffset.UTC).toString(),
            today.atTime(23, 59, 59).atOffset(ZoneOffset.UTC).toString(), isLive = true,
        )
        launchOwned {
            queue.enqueueCreateEvent(ev.id, ev.name, ev.clientName, ev.firstDay, ev.lastDay)
            queue.awaitDrain()
            beginNow(ev)
        }
    }

    /** Opens [ev]: starts a session for it, points the queue at it and starts the heartbeat. */
    fun beginNow(ev: EventDto) = launchOwned {
        val api = client ?: return@launchOwned
        val sid = runCatching { api.startSession(ev.id, rename.label, BuildConfig.VERSION_NAME) }
            .getOrElse { beginError = it.message; return@launchOwned }
        beginError = null
        sessionId = sid
        prefs.edit().putString(SESSION_KEY, sid).apply()
        configureQueue(api, sid)
        startHeartbeat(api, sid)
        event = ev
        lastEvent = ev
        prefs.edit().putString(LAST_EVENT_KEY, ev.toJson().toString()).apply()
    }

    /**
     * Points the queue at [api] under session [sid]. Before this phone's first session there is
     * none: then nothing but a CREATE_EVENT can be waiting (photos are taken inside a session).
     */
    private suspend fun configureQueue(api: ApiClient, sid: String?) =
        queue.configure(api, sid.orEmpty()) { snap -> viewModelScope.launch(Dispatchers.Main, block = AppStoreBeginNowClosure2x1(this, snap)) }

    private fun startHeartbeat(client: ApiClient, sid: String) {
        heartbeat?.cancel()
        heartbeat = viewModelScope.launch(block = AppStoreStartHeartbeatClosure(client, sid, this))
    }

    /** Back to the event home. */
    fun endEvent() {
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
    private val recoveredOpIds = mutableListOf<String>()

    /** Keeps a new shot in the roll and queues its upload; recovered shots can be undone. */
    fun handleCaptured(bytes: ByteArray, name: String, cameraClockOffset: Int? = null, recovery: Boolean = false) {
        val ev = event ?: return
        val folder = currentFolder
        val opId = UUID.randomUUID().toString()
        if (recovery) recoveredOpIds += opId
        launchOwned {
            guardedCapture(name, onFailure = {}) {
                val stamp = groups.stamp(bytes, PhotoOrigin.PHONE_SHUTTER, null, null)
                val stored = roll.add(opId, bytes, name, folder?.id, folder?.name, stamp.shotAtMillis)
                roll.stampGroup(opId, stamp.group)
                val queued = queue.enqueueUpload(opId, ev.id, bytes, name, folder?.id, cameraClockOffset, stamp.group)
                if (CaptureLoss.isLost(stored, queued)) Tlog.w("handleCaptured: $name was not kept")
                Telemetry.mark(viewModelScope, "capture", client, ev.id, mapOf("name" to name, "stored" to stored))
                stored || queued
            }
        }
    }

    fun deletePhotos(ids: Set<String>) {
        val ev = event ?: return
        ids.forEach { roll.remove(it) }
        launchOwned { ids.forEach { queue.enqueueDelete(ev.id, it) } }
    }

    /** Queues the kept photos again under new upload ids. */
    fun resend(ids: Set<String>) {
        val ev = event ?: return
        roll.items.filter { it.id in ids }.forEach { item ->
            launchOwned {
                val jpeg = resendJpeg(item) ?: return@launchOwned
                queue.enqueueUpload(UUID.randomUUID().toString(), ev.id, jpeg, item.name, item.folderId)
            }
        }
    }

    private suspend fun resendJpeg(item: RollItem): ByteArray? = withContext(Dispatchers.IO, AppStoreResendJpegClosure1x1(this, item))

    fun movePhotos(ids: Set<String>, folderId: String) {
        val ev = event ?: return
        val folderName = ev.folders.firstOrNull { it.id == folderId }?.name
        ids.forEach { roll.updateFolder(it, folderId, folderName) }
        launchOwned { ids.forEach { queue.enqueueMove(ev.id, it, folderId) } }
    }

    fun spot(id: String, destination: String, x: Double, y: Double) {
        val ev = event ?: return
        roll.noteSpot(id)
        launchOwned { queue.enqueueSpot(ev.id, id, destination, x, y) }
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

    fun updateSavePhoneShots(on: Boolean) { savePhoneShots = on; save(SaveToPhone.PREFS_KEY, on) }

    var ptpRecordingEnabled by mutableStateOf(prefs.getBoolean(PtpRecorder.PREFS_KEY, false))
        private set

    fun updatePtpRecordingEnabled(on: Boolean) {
        ptpRecordingEnabled = on
        save(PtpRecorder.PREFS_KEY, on)
        PtpRecorder.isEnabled = on
    }

    var telemetryEnabled by mutableStateOf(TelemetryPolicy.isEnabled(prefs.getBoolean(Telemetry.PREFS_KEY, false)))
        private set

    fun updateTelemetryEnabled(on: Boolean) {
        telemetryEnabled = on
        save(Telemetry.PREFS_KEY, on)
        Telemetry.isEnabled = on
        if (on) startTelemetry() else Telemetry.stop()
    }

    private fun startTelemetry() = Telemetry.start(viewModelScope, { client }, { event?.id })

    private fun save(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()

    // ---- background --------------------------------------------------------------

    /** Whether the phone has a working network (null until known). */
    var networkReachable by mutableStateOf<Boolean?>(null)
        private set
    private val network = NetworkWatch(app) { online, wake ->
        viewModelScope.launch {
            networkReachable = online
            if (online || wake) queue.kick()
        }
    }

    init {
        BuildChannel.init(app)
        SessionTail.install(app)
        Telemetry.isEnabled = telemetryEnabled
        PtpRecorder.isEnabled = ptpRecordingEnabled
        startTelemetry()
        network.start()
        if (isSignedIn()) afterKey()
    }

    /** The app is in front again: mark the session open, send what waits, refresh the home. */
    fun resumeAfterForeground() {
        SessionTail.onStart()
        queue.kick()
        sendRename()
        if (event == null) refreshEvents()
        launchOwned { SessionTailReporter.attempt(client, event?.id ?: lastEvent?.id, SessionTail.processFlags(), app.filesDir) }
    }

    override fun onCleared() {
        SessionTail.onStop()
        network.stop()
        Telemetry.stop()
    }

    fun launchOwned(block: suspend () -> Unit): Job = viewModelScope.launch(block = AppStoreLaunchOwnedClosure(block))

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

    /** A media path the server handed out (thumb_path, web_path), fetched with this phone's key. */
    suspend fun eventMediaBytes(path: String): ByteArray = checkNotNull(client) { "no device key" }.media(path)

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
            androidx.compose.runtime.snapshotFlow { event?.id }.collect {
                groups.refresh()
                if (it != null) reconcileHost.onEventOpened() else reconcileHost.onEventLeft()
            }
        }
    }
}
