/*
 * POSTs a feedback message with its category, subject and body always included, and discards the
 * response, so callers only learn whether the call completed without throwing.
 */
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
    val payload = JSONObject()
        .put("category", category)
        .put("subject", subject)
        .put("body", body)
    if (!name.isNullOrBlank()) payload.put("name", name)
    if (!email.isNullOrBlank()) payload.put("email", email)
    client.requestJson("POST", "/api/feedback", payload, true)
}
