/*
 * Extracts Netflix watch ids and stores them per video id. episodeId accepts "netflix:81234567",
 * "81234567" or https netflix.com watch URLs; save stores only accepted ids. resolve prefers the
 * stored id over the original text.
 */
package com.sun.subtitleoverlay.customer

import android.content.Context
import java.net.URI

/**
 * Stores Netflix watch ids keyed by video identifier.
 */
object NetflixEpisodeLinks {
    fun episodeId(raw: String): String? {
        val value = raw.trim().removePrefix("netflix:")
        if (value.matches(Regex("""[0-9]{5,12}"""))) return value
        return runCatching {
            val uri = URI(raw.trim())
            // This return leaves episodeId itself, because runCatching is inline.
            if (uri.scheme != "https" || uri.host !in setOf("netflix.com", "www.netflix.com") || uri.userInfo != null) return null
            Regex("""/watch/([0-9]{5,12})/?""").matchEntire(uri.path)?.groupValues?.get(1)
        }.getOrNull()
    }

    fun resolve(context: Context, videoId: String, original: String): String? =
        episodeId(context.getSharedPreferences("netflix_episode_links", Context.MODE_PRIVATE).getString(videoId, "") ?: "")
            ?: episodeId(original)

    /**
     * commit writes synchronously and reports success; an unaccepted input returns false without
     * writing.
     */
    fun save(context: Context, videoId: String, raw: String): Boolean {
        val id = episodeId(raw) ?: return false
        return context.getSharedPreferences("netflix_episode_links", Context.MODE_PRIVATE)
            .edit().putString(videoId, id).commit()
    }
}
