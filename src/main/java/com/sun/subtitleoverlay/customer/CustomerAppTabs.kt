/*
 * Parses the app tab list from a REST table, caches it in shared preferences and reads it back.
 * fetch downloads the list, runs it through parse, and stores the raw body only when at least one
 * row passes. cached later re-parses that stored body. parse is the single filter, with separate
 * id and field rules for builtin, link and content rows.
 */
package com.sun.subtitleoverlay.customer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray

object CustomerAppTabs {
    /**
     * A "builtin" row whose id is not in this set is dropped.
     */
    private val builtins = setOf("library", "requested", "controls", "study", "multi", "report", "support", "permissions")
    /**
     * Both patterns allow only lowercase letters, digits, underscore and hyphen after the prefix,
     * so "link_faq" matches and "link_FAQ" does not.
     */
    private val linkId = Regex("""^link_[a-z0-9_-]+$""")
    private val contentId = Regex("""^custom_[a-z0-9_-]+$""")

    fun parse(raw: String): List<CustomerAppTab> {
        // Malformed JSON throws here and reaches the caller; cached turns that into an empty list.
        val array = JSONArray(raw)
        val rows = mutableListOf<CustomerAppTab>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (item.optString("platform") != "android") continue
            val id = item.optString("id")
            // Labels are trimmed and cut to 40 characters; a blank label drops the row.
            val label = item.optString("label").trim().take(40)
            // Only accepted rows are checked, so the first accepted row wins and a rejected row
            // never blocks a later one with the same id.
            if (label.isEmpty() || rows.any { it.id == id }) continue
            val kind = item.optString("kind")
            val url = item.optString("url")
            val body = item.optString("body")
            // A missing enabled flag means disabled.
            val enabled = item.optBoolean("enabled", false)
            // Rows that match no branch, such as an unknown kind or a link row with a body, are
            // silently skipped.
            when {
                // Builtin rows ignore url and body, so the data class default gives them kind
                // "builtin".
                kind == "builtin" && id in builtins -> rows.add(CustomerAppTab(id, label, enabled))
                kind == "link" && linkId.matches(id) && body.isEmpty() && validUrl(url) -> rows.add(CustomerAppTab(id, label, enabled, url, kind))
                kind == "content" && contentId.matches(id) && body.isNotBlank() && body.length <= 4000 && (url.isEmpty() || validUrl(url)) ->
                    rows.add(CustomerAppTab(id, label, enabled, url, kind, body))
            }
        }
        return rows
    }

    fun validUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        // Requires https, a non-blank host, no user info and at most 2048 characters; an
        // unparsable URI fails the runCatching and yields false.
        value.length <= 2048 && uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)

    fun cached(context: Context): List<CustomerAppTab> = runCatching {
        parse(context.getSharedPreferences("customer_app_tabs", Context.MODE_PRIVATE).getString("rows", "[]").orEmpty())
    }.getOrDefault(emptyList())

    fun fetch(context: Context): List<CustomerAppTab> {
        // The server filters and orders the rows, and parse keeps that order.
        val connection = (URL("${CustomerBackendConfig.SUPABASE_URL}/rest/v1/customer_app_tabs?platform=eq.android&order=position.asc,id.asc")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("apikey", CustomerBackendConfig.SUPABASE_PUBLISHABLE_KEY)
            useCaches = false
        }
        try {
            // A non-200 status throws before the cache is touched, and finally still disconnects.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Unable to load app tabs" }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val rows = parse(body)
            // An empty result throws, so an earlier good cache is not overwritten.
            check(rows.isNotEmpty()) { "Empty app tab settings" }
            // The raw body is stored rather than the filtered rows, so cached re-applies the same
            // checks.
            context.getSharedPreferences("customer_app_tabs", Context.MODE_PRIVATE).edit().putString("rows", body).apply()
            return rows
        } finally {
            connection.disconnect()
        }
    }
}
