package com.soltelix.labscapture

/**
 * Pure folder/queue filtering behind the gallery. No Android types:
 * everything here is data in, data out.
 */
object GalleryFiltering {

    /**
     * Shots visible for a location: the Root view is the event's "Unsorted
     * shots" (folder null), a folder view shows that folder's queue.
     */
    fun visibleItems(items: List<RollItem>, location: GalleryLocation): List<RollItem> =
        when (location) {
            // Only items with no folder show at Root, even when folder mode is off; items filed in
            // any folder never appear here.
            GalleryLocation.Root -> items.filter { it.folderId == null }
            is GalleryLocation.Folder -> items.filter { it.folderId == location.id }
        }

    /**
     * Folders offered in the gallery grid: only when folder mode is on, and
     * only at the Root view.
     */
    fun rootFolders(
        location: GalleryLocation,
        foldersEnabled: Boolean,
        folders: List<FolderDto>,
    ): List<FolderDto> =
        if (location == GalleryLocation.Root && foldersEnabled) folders else emptyList()

    /**
     * The gallery location implied by the camera's selected folder: a folder
     * view when there is a folder, otherwise the Root view.
     */
    fun locationFromCurrentFolder(folder: FolderDto?): GalleryLocation =
        folder?.let { GalleryLocation.Folder(it.id, it.name) } ?: GalleryLocation.Root

    /**
     * Whether capturing into this target must pass the inactive-folder
     * confirmation: sending into an inactive folder needs explicit approval.
     */
    fun requiresInactiveConfirmation(folder: FolderDto): Boolean = !folder.isActive

    /**
     * The view window below the hold marker: the held item's row and everything
     * after it. Without a marker (or a stale id) nothing is held.
     */
    fun heldItems(items: List<RollItem>, heldBelowId: String?): List<RollItem> {
        // With no marker the window is the whole list, so heldCount is 0.
        if (heldBelowId == null) return items
        val index = items.indexOfFirst { it.id == heldBelowId }
        // A stale id falls back to the whole list. Example: items [a, b, c, d] with marker c give
        // the window [c, d] and a heldCount of 2. subList is a view of items, not a copy.
        return if (index < 0) items else items.subList(index, items.size)
    }

    /** How many items sit before the hold marker's window. */
    fun heldCount(items: List<RollItem>, heldBelowId: String?): Int =
        items.size - heldItems(items, heldBelowId).size
}
