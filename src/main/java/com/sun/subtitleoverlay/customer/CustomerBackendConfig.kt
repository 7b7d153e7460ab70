/*
 * Holds constants used elsewhere; CustomerAppTabs.fetch builds its request URL from SUPABASE_URL
 * and sends SUPABASE_PUBLISHABLE_KEY as the apikey header.
 */
package com.sun.subtitleoverlay.customer

/**
 * Backend endpoints and the client-side publishable key.
 */
object CustomerBackendConfig {
    const val SUPABASE_URL = "https://backend.example"
    const val SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    const val PORTAL_URL = "https://customer-portal.example/customer"
    const val GOOGLE_OAUTH_REDIRECT_URL = "https://customer-portal.example/customer"
}
