package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

/** [name] and [email] are sent only when not blank. */
internal suspend fun submitFeedback(
    client: ApiClient,
    category: String,
    subject: String,
    body: String,
    name: String?,
    email: String?,
) {
    val b = JSONObject()
        .put("category", category)
        .put("subject", subject)
        .put("body", body)
    if (!name.isNullOrBlank()) b.put("name", name)
    if (!email.isNullOrBlank()) b.put("email", email)
    // The reply is discarded, and the function returns nothing once requestJson returns.
    client.requestJson("POST", "/api/feedback", b, true)
}
