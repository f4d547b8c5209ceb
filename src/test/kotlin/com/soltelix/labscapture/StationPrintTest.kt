/*
 * Prints through print stations checked in on the lab server. phone starts the server with event
 * e1 and the given stations, stores the server URL, the station print method and key K1 on the
 * phone, and opens the event in an AppStore. Tests then swap the activity's content to the print
 * sheet or the printing page, tap through Phone, and read the server's store and print-jobs.json.
 * The server started in phone is stopped after each test.
 */
package com.soltelix.labscapture

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import labserver.LabServer
import labserver.LabStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Printing through the event's print stations, against the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class StationPrintTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    private lateinit var activity: ComponentActivity
    private lateinit var store: AppStore

    /** The server with the event "Gala" (printing as given) and [stations] checked in; the phone in
     *  the event, printing through a station. */
    private fun phone(printing: Boolean, vararg stations: String): Phone {
        // K1 is the only key the server accepts here, and it matches the key saved on the phone
        // below.
        lab = LabServer(LabStore(tmp.newFolder()), listOf("K1")).start()
        lab.store.putEvent(JSONObject().put("id", "e1").put("name", "Gala").put("client_name", "Acme").put("is_live", true)
            .put("first_day", "2026-12-10T00:00:00Z").put("last_day", "2026-12-10T23:59:59Z").put("printing_enabled", printing))
        // What SpotStation on each laptop does.
        for (name in stations) post("api/v1/events/e1/print-stations", JSONObject().put("station", name))
        val app = RuntimeEnvironment.getApplication()
        // printMethod STATION and printingEnabled are set on the phone itself, while the event's
        // own printing flag comes from the printing argument.
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url)
            .putBoolean("printingEnabled", true).putString("printMethod", "STATION").commit()
        DeviceKeyring.save(app, DeviceKeyring.with("K1", lab.url, emptyMap()))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The store is assigned during composition; Phone(...).settle() below runs that
        // composition before store is used.
        activity.setContent { store = viewModel() }
        val phone = Phone(activity).settle()
        store.beginNow(EventDto.fromJson(lab.store.events.getValue("e1")))
        return phone.until("the open event") { store.event != null }
    }

    private fun post(path: String, body: JSONObject) {
        val conn = URL("${lab.url}/$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("x-api-key", "K1")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // check throws on any status outside 200 to 299, so a station that fails to check in stops
        // the test during setup.
        check(conn.responseCode in 200..299)
    }

    private fun printSheet(opId: String) =
        activity.setContent { SMPLabsTheme { PrintSheet(store.printBox, listOf(PrintBox.Request(opId, "IMG_1.JPG")), onDismiss = {}) } }

    @After
    fun stop() = lab.stop()

    @Test
    fun printingBlockedForTheEventIsTurnedOnFromTheSheetWhichThenPrintsToTheStation() {
        val phone = phone(printing = false, "Laptop A")
        printSheet("op1")
        phone.until("why printing is blocked") { shows("Printing is off for this event.") }
        phone.tap("printblocked.turnOn").until("the station's sheet") { has("stationprint.destination") }
        assertTrue(lab.store.events.getValue("e1").getBoolean("printing_enabled"))
        assertTrue(phone.shows("Prints at the event's print station."))
    }

    @Test
    fun aPhotoGoesToTheStationChosenForThisPhone() {
        val phone = phone(printing = true, "Laptop A", "Laptop B")
        store.handleCaptured(PrintPhotos.jpeg(1600, 1200), "IMG_1.JPG")
        // Waits until the server has the photo and nothing is pending, so printing can refer to
        // the uploaded photo.
        phone.until("the upload") { lab.store.photos.isNotEmpty() && store.queueState.pending == 0 }

        activity.setContent { SMPLabsTheme { Column { PrintingPage(store) } } }
        // With two stations checked in, choosing Laptop B must be confirmed before the sheet is
        // opened, or the sheet could still show another route.
        phone.until("the stations") { shows("Laptop B") }.tap("Laptop B")
            .until("the route kept") { store.printRouteChoice.confirmed == "Laptop B" }
        // The op id is the roll item's id, which ties the print request to the captured photo.
        printSheet(store.roll.items.single().id)
        phone.until("the station's sheet") { shows("Prints at Laptop B.") }.tap("stationprint.go")
        val jobs = File(lab.store.dir, "print-jobs.json")
        phone.until("the print job") { jobs.exists() }

        val job = JSONArray(jobs.readText()).getJSONObject(0)
        // The job must name the chosen station, the server's only photo id and exactly one copy.
        assertEquals(listOf("Laptop B", lab.store.photos.keys.single(), 1),
            listOf(job.getString("station"), job.getString("photo_id"), job.getInt("copies")))
    }
}
