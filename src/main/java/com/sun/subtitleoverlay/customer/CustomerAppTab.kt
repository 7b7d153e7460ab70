package com.sun.subtitleoverlay.customer

/**
 * When kind is not passed, a non-empty url makes the tab a link and an empty one makes it builtin.
 */
data class CustomerAppTab(
    val id: String,
    val label: String,
    val enabled: Boolean,
    val url: String = "",
    val kind: String = if (url.isNotEmpty()) "link" else "builtin",
    val body: String = "",
)
