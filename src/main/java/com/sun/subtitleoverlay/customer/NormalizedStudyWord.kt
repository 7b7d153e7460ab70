package com.sun.subtitleoverlay.customer

/**
 * Pairs a word's shown form with its normalized form.
 */
data class NormalizedStudyWord(val display: String, val normalized: String)
