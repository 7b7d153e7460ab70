/*
 * Turns one subtitle sentence into a short list of study suggestions: multi-word expressions
 * first, then single words. The sentence is tokenized once, and every token position is tried
 * against the fixed expression list and a generated verb-plus-particle pattern. Longer matches are
 * then chosen greedily so that no token is used by two expressions. Tokens left over become word
 * candidates unless they are short or basic. All lookup tables are immutable, so the work depends
 * only on the input sentence.
 */
package com.sun.subtitleoverlay.study

import java.util.Locale

internal object StudyVocabularySuggestions {
    /**
     * Returns expressions in sentence order followed by words in sentence order, capped at
     * MAX_CANDIDATES; an input that yields no tokens gives an empty list.
     */
    fun extract(sentence: String): List<StudyVocabularyCandidate> {
        val tokens = tokenize(sentence)
        if (tokens.isEmpty()) return emptyList()

        // Collects every possible match, overlaps included; e.g. "get away with" can be found both
        // in commonExpressions and by generatedPhrasalCandidate over the same span.
        val raw = mutableListOf<Match>()
        tokens.indices.forEach { start ->
            commonExpressions.forEach { phrase -> phraseAt(tokens, start, phrase)?.let(raw::add) }
            generatedPhrasalCandidate(tokens, start)?.let(raw::add)
        }
        // Puts longer spans ahead of shorter ones, wrapped in ThenByStartComparator; the greedy
        // loop below depends on this order to let the longest match claim its tokens.
        raw.sortWith(
            ThenByStartComparator(compareByDescending { it.endExclusive - it.start }),
        )

        // Longest matches win; each token belongs to at most one expression.
        val usedIndexes = mutableSetOf<Int>()
        val selected = mutableListOf<Match>()
        val seenMatches = linkedSetOf<String>()
        for (match in raw) {
            // Rejects a match if any of its tokens is already claimed; with the two identical "get
            // away with" spans above, the second one is skipped here.
            if ((match.start until match.endExclusive).any { it in usedIndexes }) continue
            // Keeps each normalized expression only once, so "look after" said twice in one
            // sentence is suggested once.
            if (!seenMatches.add(match.normalized)) continue
            selected += match
            usedIndexes += match.start until match.endExclusive
        }

        // Reorders the accepted expressions with SortedByStartComparator; mapTo builds a mutable
        // list so word candidates can be appended after them.
        val candidates = selected
            .sortedWith(SortedByStartComparator())
            .mapTo(mutableListOf<StudyVocabularyCandidate>()) {
                StudyVocabularyCandidate(
                    text = it.display,
                    normalized = it.normalized,
                    kind = StudyVocabularyCandidate.Kind.EXPRESSION,
                )
            }

        val words = linkedSetOf<String>()
        // Tokens inside an accepted expression are never offered again as single words.
        tokens.forEachIndexed { index, token ->
            if (index in usedIndexes) return@forEachIndexed
            val normalizedWord = lemma(token.normalized)
            // A word needs at least three characters, and neither its form nor its lemma may be
            // basic; e.g. "thought" is dropped because it is in basicWords. words.add is checked
            // last, so only qualifying tokens are recorded, and duplicates are keyed by normalized
            // form, not lemma, so "held" and "holding" both stay.
            if (
                token.normalized.length >= 3 &&
                token.normalized !in basicWords &&
                normalizedWord !in basicWords &&
                words.add(token.normalized)
            ) {
                candidates += StudyVocabularyCandidate(
                    text = token.display,
                    normalized = token.normalized,
                    kind = StudyVocabularyCandidate.Kind.WORD,
                )
            }
        }

        // Expressions come first in the list, so trailing words are the ones cut when the total
        // exceeds 14.
        return candidates.take(MAX_CANDIDATES)
    }

    private fun tokenize(sentence: String): List<Token> {
        // Each WORD_REGEX match becomes one token; display keeps the original text for showing,
        // while normalized is cleaned and lowercased for matching.
        return WORD_REGEX.findAll(sentence)
            .mapNotNull { match ->
                val display = match.value
                val normalized = cleanToken(display).lowercase(Locale.ROOT)
                // Dropping blank tokens means token indexes count only kept tokens, which is what
                // the match spans refer to.
                if (normalized.isBlank()) null else Token(display = display, normalized = normalized)
            }
            .toList()
    }

    private fun phraseAt(tokens: List<Token>, start: Int, canonical: String): Match? {
        val parts = canonical.split(' ')
        // The phrase must fit entirely inside the remaining tokens.
        if (start + parts.size > tokens.size) return null
        for (partIndex in parts.indices) {
            val token = tokens[start + partIndex].normalized
            val part = parts[partIndex]
            // Only the first word may be inflected; the rest must match exactly.
            val accepted = if (partIndex == 0) {
                // E.g. "took care of" matches "take care of" because lemma("took") is "take"; the
                // match shows "took care of" but normalizes to "take care of".
                lemma(token) == part || token == part
            } else {
                token == part
            }
            if (!accepted) return null
        }
        val selected = tokens.subList(start, start + parts.size)
        return Match(
            display = selected.joinToString(" ") { it.display },
            normalized = canonical,
            start = start,
            endExclusive = start + parts.size,
        )
    }

    private fun generatedPhrasalCandidate(tokens: List<Token>, start: Int): Match? {
        // Needs at least a verb and one particle after it.
        if (start + 1 >= tokens.size) return null
        val verb = lemma(tokens[start].normalized)
        if (verb !in phrasalHeads) return null
        if (tokens[start + 1].normalized !in particles) return null
        var end = start + 2
        // Takes at most one extra particle, so the span is two or three tokens.
        if (end < tokens.size && tokens[end].normalized in particles) end++
        val selected = tokens.subList(start, end)
        // The verb is stored as its lemma; e.g. "getting away with" normalizes to "get away with",
        // the same key as the listed expression, so the duplicate check treats them as one.
        val normalized = buildList {
            add(verb)
            addAll(selected.drop(1).map { it.normalized })
        }
        return Match(
            display = selected.joinToString(" ") { it.display },
            normalized = normalized.joinToString(" "),
            start = start,
            endExclusive = end,
        )
    }

    /**
     * Cleans and lowercases on its own, so callers may pass raw text. Irregular forms are looked
     * up first; otherwise the first suffix branch whose length guard passes decides the result.
     */
    internal fun lemma(rawWord: String): String {
        val word = cleanToken(rawWord).lowercase(Locale.ROOT)
        irregularLemmas[word]?.let { return it }
        return when {
            word.endsWith("") && word.length > 4 -> word.dropLast(3) + ""
            word.endsWith("") && word.length > 5 -> {
                val stem = word.dropLast(3)
                // Undoes a doubled final consonant in the stem, e.g. "stopp" becomes "stop".
                val collapsed = if (stem.length > 2 && stem.last() == stem[stem.lastIndex - 1]) stem.dropLast(1) else stem
                if (collapsed.endsWith("") || collapsed.endsWith("") || collapsed.endsWith("")) collapsed + "" else collapsed
            }
            word.endsWith("") && word.length > 4 -> word.dropLast(3) + ""
            word.endsWith("") && word.length > 4 -> {
                val stem = word.dropLast(2)
                if (stem.length > 2 && stem.last() == stem[stem.lastIndex - 1]) stem.dropLast(1) else stem
            }
            word.endsWith("") && word.length > 4 -> word.dropLast(2)
            // Words ending in "ss" are left whole, so a final "s" of a word like "class" is not
            // removed.
            word.endsWith("") && word.length > 3 && !word.endsWith("ss") -> word.dropLast(1)
            else -> word
        }
    }

    private fun cleanToken(value: String): String {
        // Also turns the curly apostrophe into a straight one so "someone’s" can match "pull
        // someone's leg".
        return value.trim()
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .replace('’', '\'')
    }

    private data class Token(val display: String, val normalized: String)

    /**
     * start and endExclusive are token indexes, and endExclusive is one past the last token, so
     * the span length is endExclusive minus start.
     */
    internal data class Match(
        val display: String,
        val normalized: String,
        val start: Int,
        val endExclusive: Int,
    )

    private val WORD_REGEX = Regex("")
    private const val MAX_CANDIDATES = 14

    /**
     * Checked against normalized tokens, not lemmas, when extending a phrasal verb.
     */
    private val particles = setOf(
        "about", "across", "after", "along", "around", "", "away", "back", "",
        "down", "for", "from", "", "into", "off", "", "out", "over", "through",
        "", "", "upon", "with",
    )

    /**
     * Verb heads allowed to start a generated phrasal candidate; the lemma of the first token is
     * compared against this set.
     */
    private val phrasalHeads = """
        ask back blow break bring call calm carry catch check cheer clean come cut deal depend dress end fall figure fill
        find freak get give go grow hang hold hurry keep knock leave let listen look make mess move pass pay pick point pull
        put read run screw set show shut sit slow sort speak stand take talk think throw turn wait wake work worry write
    """.trimIndent()
        .split(Regex(""))
        .toSet()

    /**
     * Checked before any suffix rule, so "took" maps straight to "take".
     */
    private val irregularLemmas = mapOf(
        "" to "run", "running" to "run",
        "took" to "take", "taken" to "take", "taking" to "take",
        "gave" to "give", "given" to "give", "giving" to "give",
        "came" to "come", "coming" to "come", "went" to "", "gone" to "", "going" to "",
        "got" to "get", "gotten" to "get", "getting" to "get", "made" to "make", "making" to "make",
        "kept" to "keep", "keeping" to "keep", "held" to "hold", "holding" to "hold",
        "brought" to "bring", "bringing" to "bring", "caught" to "catch", "catching" to "catch",
        "found" to "find", "finding" to "find", "left" to "leave", "leaving" to "leave",
        "fell" to "fall", "fallen" to "fall", "falling" to "fall", "broke" to "break",
        "broken" to "break", "breaking" to "break", "threw" to "throw", "thrown" to "throw",
        "throwing" to "throw", "woke" to "wake", "woken" to "wake", "waking" to "wake",
        "" to "", "sitting" to "", "stood" to "stand", "standing" to "stand",
        "said" to "say", "saying" to "say", "told" to "tell", "telling" to "tell",
        "heard" to "hear", "hearing" to "hear",
    )

    /**
     * Common words that are never suggested alone; both the normalized token and its lemma are
     * checked against this set.
     */
    private val basicWords = """
        a an the this that these those i me my mine we us our ours you your yours he him his she her hers it its
        they them their theirs who what when where why how which and or but so because if then than as of to in on at
        for from with by about into over under out up down off through around before after between during without within
        is am are was were be been being do does did doing have has had having can could will would shall should may might
        must not no yes yeah yep okay ok just very really quite too also only even still already yet again ever never
        here there now today tomorrow yesterday always often sometimes usually maybe perhaps well right sure
        go goes went gone going come comes came coming get gets got gotten getting make makes made making take takes took
        taken taking give gives gave given giving put puts putting know knows knew known knowing think thinks thought
        thinking see sees saw seen seeing look looks looked looking want wants wanted wanting need needs needed needing
        like likes liked liking love loves loved loving hate hates hated hating say says said saying tell tells told telling
        ask asks asked asking talk talks talked talking speak speaks spoke spoken speaking hear hears heard hearing listen
        listens listened listening work works worked working play plays played playing try tries tried trying use uses used
        using find finds found finding feel feels felt feeling leave leaves left leaving call calls called calling keep
        keeps kept keeping let lets letting help helps helped helping start starts started starting stop stops stopped
        stopping show shows showed shown showing move moves moved moving live lives lived living believe believes believed
        believing bring brings brought bringing happen happens happened happening write writes wrote written writing read
        reads reading sit sits sat sitting stand stands stood standing lose loses lost losing pay pays paid paying meet meets
        met meeting set sets setting change changes changed changing break breaks broke broken breaking pass passes passed
        passing return returns returned returning carry carries carried carrying turn turns turned turning close closes
        closed closing open opens opened opening walk walks walked walking good bad big small little long short high low
        old young new same different nice great fine grand best better worse first last next other another more most less
        least much many few some any all each every both either neither own one two three four five six seven eight nine ten
        hundred thousand time day week month year thing things people person man woman boy girl child children family friend
        friends home house room school job money food water place way part lot bit kind sort name world life hand head face
        eye eyes night morning afternoon evening minute minutes hour hours
    """.trimIndent()
        .split(Regex(""))
        .toSet()

    /**
     * Only the first word of each entry may appear inflected in the sentence, so "took the piss"
     * matches "take the piss". The list is ordered by the comparator below, descending by split
     * count and then by length.
     */
    private val commonExpressions = listOf(
        "take the piss out of", "take the piss", "take the mickey out of", "take the mickey",
        "every man for himself", "at the end of the day", "out of the blue", "on the other hand",
        "in the first place", "for the time being", "once in a while", "thanks be to god",
        "come up with", "get away with", "look forward to", "put up with", "make up for",
        "keep up with", "", "get on with", "get along with", "come down to", "run out of",
        "take care of", "look after", "look into", "look for", "come across", "get through", "go through",
        "fall out with", "catch up with", "deal with", "talk about", "think about", "worry about", "care about",
        "listen to", "speak to", "wait for", "depend on", "belong to", "pay for", "", "apply for",
        "agree with", "figure out", "find out", "work out", "sort out", "carry on", "", "come on",
        "give up", "pick up", "set up", "show up", "end up", "break down", "calm down", "grow up", "bring up",
        "get over", "take over", "take off", "take up", "put off", "put on", "put away", "put down", "run into",
        "run away", "hang on", "hold on", "move on", "", "", "back up", "call off", "check out",
        "point out", "let down", "fall apart", "come back", "go back", "get back", "pull off", "turn down",
        "turn up", "throw away", "wake up", "", "stand up", "shut up", "screw up", "mess up",
        "butter up", "cheer up", "slow down", "hurry up", "fill in", "fill out", "clean up", "dress up",
        "knock out", "blow up", "pass out", "leave out", "read over", "write down", "make sure", "by the way",
        "no wonder", "", "as soon as", "a bit of", "", "sort of", "kind of", "used to",
        "be supposed to", "have a point", "", "get the hang of", "give someone a hand",
        "pull someone's leg", "", "break a leg", "hit the nail on the head",
        "under the weather", "piece of cake", "miss the boat", "spill the beans", "bite the bullet",
        "call it a day", "get out of hand", "", "on the same page", "go the extra mile",
        "beat around the bush", "cut to the chase", "get cold feet", "hang in there",
    ).sortedWith(
        compareByDescending<String> { it.split(*charArrayOf()).size }
            .thenByDescending { it.length },
    )
}
