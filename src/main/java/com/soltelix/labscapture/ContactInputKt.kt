package com.soltelix.labscapture

// The email channel takes an address; every other channel takes a phone number.
val SpotChannel.contactMode: ContactMode
    get() = if (this == SpotChannel.EMAIL) ContactMode.EMAIL else ContactMode.TEXT
