package com.soltelix.labscapture

import org.json.JSONObject

/**
 * The part of a print route reply the app keeps: the `route` field, nothing else.
 */
object PrintRouteReply {

    /**
     * Read the route out of a reply body. Null when the body cannot be parsed or
     * carries no `route` key; a JSON null route is kept as a null route.
     */
    fun kept(body: String): KeptRoute? {
        // Any failure while reading, whether the body is unparseable or the route cannot be read,
        // ends as null rather than a throw.
        return try {
            val json = JSONObject(body)
            // An absent key and a JSON null differ: absent drops the whole reply, null keeps a
            // KeptRoute with a null route.
            if (!json.has("route")) {
                null
            } else {
                KeptRoute(
                    if (json.isNull("route")) null else json.getString("route"),
                )
            }
        } catch (e: Throwable) {
            null
        }
    }
}
