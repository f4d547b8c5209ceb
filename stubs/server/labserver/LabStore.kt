// Stand-in for the lab server's data (part of the stand-in LabServer): events, sessions, photos, spots
// and diagnostics in memory; photo bytes (named by their sha256), overlays and events.json in [dir].
// Events put in events.json before the start are there when it starts.
package labserver

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LabStore(val dir: File) {
    /** Events as the API shows them ({id, name, client_name, ..., folders:[{id, name, is_active}]}). */
    val events = LinkedHashMap<String, JSONObject>()
    val sessions = HashMap<String, Session>()
    val photos = LinkedHashMap<String, Photo>()
    val spots = ArrayList<Spot>()
    val diagnostics = ArrayList<JSONObject>()

    class Session(val id: String, val eventId: String, val deviceLabel: String, val appVersion: String) {
        val heartbeats = ArrayList<JSONObject>()
    }

    /** [fields] are the upload's form fields besides the file (session_id, camera_clock_offset, ...). */
    class Photo(val id: String, val eventId: String, val hash: String, val fileName: String, var folderId: String?,
                val fields: Map<String, String>) {
        /** Its group: the one its upload carried until a move or split changes it. */
        var groupId: String? = fields["group_id"]?.lowercase()

        /** Whether it was uploaded by the phone holding [key]. */
        fun uploadedWith(key: String?) = fields["uploaded_with_key"] == key
    }

    class Spot(val id: String, val photoId: String, val destination: String, val x: Double, val y: Double)

    private val eventsFile = File(dir, "events.json")

    init {
        File(dir, "photos").mkdirs()
        if (eventsFile.exists()) {
            val list = JSONObject(eventsFile.readText()).getJSONArray("events")
            for (i in 0 until list.length()) list.getJSONObject(i).let { events[it.getString("id")] = it }
        }
    }

    /** Stores (or replaces) [event] and writes events.json. */
    fun putEvent(event: JSONObject) {
        events[event.getString("id")] = event
        eventsFile.writeText(JSONObject().put("events", JSONArray(events.values)).toString(2))
    }

    fun folderIds(eventId: String): Set<String> {
        val folders = events[eventId]?.optJSONArray("folders") ?: return emptySet()
        return (0 until folders.length()).map { folders.getJSONObject(it).getString("id") }.toSet()
    }

    fun photoFile(photo: Photo) = File(dir, "photos/${photo.hash}.jpg")

    /** The overlay for [slot] of the event, or of its folder when the folder has its own. */
    fun overlayFile(eventId: String, folderId: String?, slot: String): File? =
        listOfNotNull(folderId?.let { "$eventId-$it-$slot.jpg" }, "$eventId-$slot.jpg")
            .map { File(dir, "overlays/$it") }.firstOrNull { it.isFile }

    /** Keeps [bytes] as a photo of [eventId], or answers the photo that already has them. */
    fun addPhoto(eventId: String, bytes: ByteArray, fileName: String, folderId: String?, fields: Map<String, String>): Pair<Photo, Boolean> {
        val hash = sha256Hex(bytes)
        photos.values.firstOrNull { it.eventId == eventId && it.hash == hash }?.let { return it to true }
        val photo = Photo(UUID.randomUUID().toString(), eventId, hash, fileName, folderId, fields)
        photoFile(photo).writeBytes(bytes)
        photos[photo.id] = photo
        return photo to false
    }

    fun deletePhoto(photo: Photo) {
        photos.remove(photo.id)
        spots.removeAll { it.photoId == photo.id }
        if (photos.values.none { it.hash == photo.hash }) photoFile(photo).delete()
    }
}

/** The SHA-256 of [bytes] in lower-case hex. */
internal fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
