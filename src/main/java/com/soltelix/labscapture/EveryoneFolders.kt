package com.soltelix.labscapture

import java.util.LinkedHashMap

object EveryoneFolders {

    /** Folder tiles for the root page: the event's folders, then one per folder
     *  id found in the photos and not already among them. Empty anywhere but
     *  the root, or with folders off. */
    fun tiles(
        location: GalleryLocation,
        foldersEnabled: Boolean,
        eventFolders: List<FolderDto>,
        photos: List<EventPhoto>,
    ): List<FolderDto> {
        if (location !is GalleryLocation.Root || !foldersEnabled) return emptyList()
        // A hash set, so checking each photo's folder id stays cheap on a large event.
        val known = eventFolders.map { it.id }.toHashSet()
        // Insertion-ordered and keyed by id: each unknown folder gets one tile, in the order its
        // first photo appears.
        val missing = LinkedHashMap<String, FolderDto>()
        for (p in photos) {
            // A photo with no folder id never makes a tile.
            val id = p.folderId ?: continue
            if (id in known || id in missing) continue
            missing[id] = FolderDto(
                id = id,
                name = p.folderName?.takeIf { it.isNotBlank() }
                    ?: tr("Folder", "Carpeta", "Dossier", "Pasta", "Ordner"),
            )
        }
        // The event's own folders always come first, in their given order.
        return eventFolders + missing.values
    }

    /** Root shows only the photos with no folder when folders are on, and all
     *  of them when they are off; a folder page shows the photos under its id. */
    fun photos(
        location: GalleryLocation,
        foldersEnabled: Boolean,
        photos: List<EventPhoto>,
    ): List<EventPhoto> = when (location) {
        is GalleryLocation.Root ->
            if (foldersEnabled) photos.filter { it.folderId == null } else photos
        is GalleryLocation.Folder ->
            photos.filter { it.folderId == location.id }
    }

    fun folderCountText(count: Int): String = plural(
        count,
        tr("$count photo", "$count foto", "$count photo", "$count foto", "$count Foto"),
        tr("$count photos", "$count fotos", "$count photos", "$count fotos", "$count Fotos"),
    )
}
