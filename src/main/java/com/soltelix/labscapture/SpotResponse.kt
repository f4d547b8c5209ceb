/*
 * Plain data holder for a spot response, with data-class equals, hashCode and copy.
 */
package com.soltelix.labscapture

data class SpotResponse(
    val spotId: String,
    val state: String,
    val participationId: String,
    val galleryToken: String,
    val personCreated: Boolean,
    val invite: String
)
