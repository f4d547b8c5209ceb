package com.soltelix.labscapture

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the held Help book under [root] and the check cadence.
 *
 * Layout -
 *   current/         the held book - manifest.json plus every page and image
 *                    under its file-name mapping
 *   previous/        the book being replaced, only while a swap is in progress
 *   last-check.txt   epoch millis of the last check that reached the server
 *
 * A refresh fetches the manifest, and when the version differs, fetches the files
 * into a sibling folder, verifies every one, and only then swaps the folders - so a
 * torn download can never leave the held book half-new. A connection that stops being
 * unmetered mid-flight abandons the attempt the same way.
 */
class HelpOfflineStore(
  private val root: File,
  private val manifestPath: String = "/api/help-app/manifest",
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val current get() = File(root, "current")
  private val previous get() = File(root, "previous")
  private val lastCheckFile get() = File(root, "last-check.txt")

  val rootDir: File get() = root

  /** What the last successful update reused and fetched. */
  @Volatile var lastReused = 0
    private set
  @Volatile var lastFetched = 0
    private set

  fun heldVersion(): String? = heldManifest()?.version

  /**
   * Puts [dir] in as the held book if, and only if, it is a complete book and nothing
   * is held yet, and in every case disposes of [dir]. Missing, unreadable or incomplete
   * seeds are removed and reported as false. A held book always wins.
   */
  fun adoptSeed(dir: File): Boolean {
    synchronized(mutex) {
      return try {
        if (heldManifest() != null) return dir.deleteRecursively() && false
        val m = try {
          HelpManifest.parse(File(dir, MANIFEST_NAME).readText(Charsets.UTF_8))
        } catch (_: Exception) {
          null
        }
        if (m == null || !seedComplete(dir, m)) return dir.deleteRecursively() && false
        root.mkdirs()
        swapIn(dir)
        true
      } catch (_: Exception) {
        dir.deleteRecursively()
        false
      }
    }
  }

  /** Every page matches the manifest's version, every image is present at its size. */
  private fun seedComplete(dir: File, m: HelpManifest): Boolean {
    for (path in m.pages) {
      val f = File(dir, HelpPaths.fileNameFor(path))
      if (!f.isFile) return false
      if (!HelpPaths.pageMatches(f.readBytes(), m.version)) return false
    }
    for (img in m.images) {
      val f = File(dir, HelpPaths.fileNameFor(img.path))
      if (!f.isFile || f.length() != img.bytes) return false
    }
    return true
  }

  private fun heldManifest(): HelpManifest? = try {
    val f = File(current, MANIFEST_NAME)
    if (f.isFile) HelpManifest.parse(f.readText(Charsets.UTF_8)) else null
  } catch (_: Exception) {
    null
  }

  /**
   * True when a check is due: none recorded, the record is from the future (clock was
   * set back) or 24 hours have passed.
   */
  fun checkDue(): Boolean {
    val last = try {
      lastCheckFile.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
    } catch (_: Exception) {
      null
    }
    if (last == null) return true
    val now = clock()
    if (now < last) return true
    return now - last >= CHECK_EVERY_MS
  }

  private fun markChecked() {
    try {
      root.mkdirs()
      lastCheckFile.writeText(clock().toString())
    } catch (_: Exception) {
    }
  }

  /**
   * The held file for a Help book path, or null when it is not held. Serving a page
   * here is only ever this file.
   */
  fun lookup(path: String): HelpHeld? {
    if (!HelpPaths.isHelpPath(path)) return null
    synchronized(mutex) {
      val m = heldManifest() ?: return null
      val held = m.pages.contains(path) || m.images.any { it.path == path }
      if (!held) return null
      return try {
        val f = File(current, HelpPaths.fileNameFor(path))
        if (!f.isFile) null else HelpHeld(f.readBytes(), HelpPaths.mimeFor(path))
      } catch (_: Exception) {
        null
      }
    }
  }

  /**
   * Performs a check and update now.
   *
   *  - [unmetered] is read once, before the first byte: a metered connection gets no
   *    bytes of this feature, including the manifest. After that, [stillUnmetered] is
   *    asked before every page and image, and a false answer abandons the attempt.
   *  - [force] bypasses the 24-hour throttle and nothing else.
   *
   * Only one refresh runs at a time; a second caller gets [HelpRefresh.Busy].
   */
  fun refresh(
    fetcher: HelpFetcher,
    unmetered: Boolean,
    force: Boolean = false,
    stillUnmetered: () -> Boolean = { true },
  ): HelpRefresh {
    if (!unmetered) return HelpRefresh.SkippedMetered
    if (!force && !checkDue()) return HelpRefresh.SkippedThrottled
    if (!running.compareAndSet(false, true)) return HelpRefresh.Busy
    return try {
      refreshClaimed(fetcher, stillUnmetered)
    } finally {
      running.set(false)
    }
  }

  private fun refreshClaimed(fetcher: HelpFetcher, stillUnmetered: () -> Boolean): HelpRefresh {
    root.mkdirs()
    clearLeftovers()

    val m: HelpManifest = try {
      val json = fetcher.get(manifestPath).toString(Charsets.UTF_8)
      HelpManifest.parse(json) ?: return HelpRefresh.Failed("manifest not understood")
    } catch (e: Exception) {
      return HelpRefresh.Failed("manifest: ${e.message ?: e.javaClass.simpleName}")
    }
    if (m.version == heldVersion()) {
      markChecked()
      return HelpRefresh.UpToDate
    }

    val next = File(root, "next-${clock()}")
    val old = heldManifest()
    val reuse = HelpDelta.reusable(m, old)
    var reused = 0
    var fetched = 0
    val started = clock()

    try {
      if (!next.mkdirs()) return HelpRefresh.Failed("could not make the new folder")
      // The wall-clock bound is checked between files, never in the middle of one.
      fun checkTime() {
        if (clock() - started > MAX_DOWNLOAD_MS)
          throw IllegalStateException("the download took too long")
      }

      for (path in m.pages) {
        checkTime()
        if (!stillUnmetered()) throw IllegalStateException("connection is no longer unmetered")
        val dest = File(next, HelpPaths.fileNameFor(path))
        if (path in reuse && copyHeld(path, dest) { it > 0 }) { reused++; continue }
        val bytes = fetcher.get(path)
        if (!HelpPaths.pageMatches(bytes, m.version))
          throw IllegalStateException("page $path is not a complete page of version ${m.version}")
        dest.writeBytes(bytes)
        fetched++
      }
      for (img in m.images) {
        checkTime()
        if (!stillUnmetered()) throw IllegalStateException("connection is no longer unmetered")
        val dest = File(next, HelpPaths.fileNameFor(img.path))
        if (img.path in reuse && copyHeld(img.path, dest) { it == img.bytes }) { reused++; continue }
        val bytes = fetcher.get(img.path)
        if (bytes.size.toLong() != img.bytes)
          throw IllegalStateException("image ${img.path}${bytes.size} bytes, expected ${img.bytes}")
        dest.writeBytes(bytes)
        fetched++
      }
      // The manifest is written by us, not copied - it defines what every later check
      // reuses against, so it has to be exactly the manifest that was swapped in.
      File(next, MANIFEST_NAME).writeText(manifestJson(m), Charsets.UTF_8)

      swapIn(next)
    } catch (e: Exception) {
      // Abandon the whole attempt; the held book stays.
      next.deleteRecursively()
      return HelpRefresh.Failed(e.message ?: e.javaClass.simpleName)
    }
    markChecked()
    lastReused = reused
    lastFetched = fetched
    return HelpRefresh.Updated
  }

  /**
   * Copies the held file for [path] into [dest] when it exists and [sizeOk] approves
   * its length. Returning false sends the caller to the network.
   */
  private fun copyHeld(path: String, dest: File, sizeOk: (Long) -> Boolean): Boolean {
    return try {
      val src = File(current, HelpPaths.fileNameFor(path))
      if (!src.isFile || !sizeOk(src.length())) return false
      src.copyTo(dest, overwrite = true)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Sets the held book aside, renames [next] into its place and drops the old copy.
   * If the rename fails, the old copy is put back.
   */
  private fun swapIn(next: File) {
    synchronized(mutex) {
      val hadCurrent = current.exists()
      if (hadCurrent) {
        previous.deleteRecursively()
        if (!current.renameTo(previous))
          throw IllegalStateException("could not set the old copy aside")
      }
      if (!next.renameTo(current)) {
        if (hadCurrent) previous.renameTo(current)
        throw IllegalStateException("could not swap the new copy in")
      }
      previous.deleteRecursively()
    }
  }

  /**
   * Repairs the folder names swapIn can leave behind. Called at the start of every
   * refresh: the app can die between two renames, so each state is reachable and each
   * must heal to readable - held book or no book, never a half-book.
   */
  private fun clearLeftovers() {
    synchronized(mutex) {
      root.listFiles()?.forEach { f ->
        if (f.isDirectory && f.name.startsWith("next-")) f.deleteRecursively()
      }
      val currentMissing = !current.exists()
      val previousHolds = File(previous, MANIFEST_NAME).isFile
      when {
        // The set-aside copy is the only book left: promote it.
        currentMissing && previousHolds -> previous.renameTo(current)
        // Otherwise any previous folder is debris from a swap that did complete.
        previous.exists() -> previous.deleteRecursively()
      }
    }
  }

  private fun manifestJson(m: HelpManifest): String = JSONObject().apply {
    put("version", m.version)
    put("pages", JSONArray(m.pages))
    put(
      "images",
      JSONArray().apply {
        m.images.forEach { put(JSONObject().put("path", it.path).put("bytes", it.bytes)) }
      },
    )
    put("totalBytes", m.totalBytes)
    if (m.hashes.isNotEmpty()) put("hashes", JSONObject(m.hashes))
  }.toString()

  companion object {
    const val MANIFEST_NAME = "manifest.json"
    const val CHECK_EVERY_MS = 24L * 60 * 60 * 1000
    const val MAX_DOWNLOAD_MS = 10L * 60 * 1000
    // One refresh at a time across the whole process.
    private val running = AtomicBoolean(false)
    private val mutex = Any()
  }
}
