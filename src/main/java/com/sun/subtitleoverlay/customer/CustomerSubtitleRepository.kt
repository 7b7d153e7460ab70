package com.sun.subtitleoverlay.customer

import android.content.Context

internal val customerSupabaseUrl: String = CustomerBackendConfig.SUPABASE_URL
internal val customerSupabasePublishableKey: String = CustomerBackendConfig.SUPABASE_PUBLISHABLE_KEY

/**
 * Reads the signed-in customer's session from the "customer_auth" preferences that sign-in
 * writes.
 */
internal class CustomerSubtitleRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null when no session is stored or when it has expired.
     */
    fun restoreSession(): CustomerSession? {
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        if (expiresAt <= System.currentTimeMillis() / 1_000L) return null
        return CustomerSession(
            accessToken = accessToken,
            refreshToken = preferences.getString(KEY_REFRESH_TOKEN, "").orEmpty(),
            email = preferences.getString(KEY_EMAIL, "").orEmpty(),
            expiresAtEpochSeconds = expiresAt,
        )
    }

    companion object {
        private const val AUTH_PREFS = "customer_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EMAIL = "email"
        private const val KEY_EXPIRES_AT = "expires_at"
    }
}
