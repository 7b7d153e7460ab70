package com.sun.subtitleoverlay.customer

internal object NonEmptyTextFilter : (String) -> Boolean {
        /**
         * Predicate that keeps only non-empty strings.
         */
        override fun invoke(text: String): Boolean = text.isNotEmpty()
    }
