/*
 * Holds a signed-in customer's tokens, email and expiry in epoch seconds.
 */
package com.sun.subtitleoverlay.customer

data class CustomerSession(
    val accessToken: String,
    val refreshToken: String,
    val email: String,
    val expiresAtEpochSeconds: Long,
)
