/*
 * Selects which rules ContactInput.validate applies to a raw contact value.
 */
package com.soltelix.labscapture

enum class ContactMode { TEXT, EMAIL }
