package com.sun.subtitleoverlay.customer

internal object StudySyncManagerOverlappingSecondaryTextClosure3 : (String) -> Boolean {
        /**
         * Predicate that keeps only non-empty strings.
         */
        override fun invoke(p0: String): Boolean = p0.isNotEmpty()
    }
