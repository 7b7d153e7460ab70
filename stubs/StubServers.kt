// Stand-ins for the servers that can't be had here, on 127.0.0.1: the Supabase-style backend
// (/rest/v1/ tables), the dictionary API, the Wiktionary definition API (both answered from
// stubs/dictionary.json) and the Gemini generateContent API (a plain stand-in, not a model). start()
// runs them and maps the https hosts that the app's code names to them from inside the JVM;
// any other https host is refused, so nothing reaches another address.
package subtitlestubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.subtitleoverlay.customer.CustomerBackendConfig
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    /** The one Gemini API key that the stand-in accepts. */
    const val GEMINI_API_KEY = "local-gemini-key"
    val backend = Backend()
    private var server: HttpServer? = null
    private val hosts = setOf(
        URI(CustomerBackendConfig.SUPABASE_URL).host,
        "api.dictionaryapi.dev",
        "en.wiktionary.org",
        "generativelanguage.googleapis.com",
    )

    @Synchronized
    fun start() {
        if (server != null) return
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/rest/v1/") { backend.handle(it) }
        http.createContext("/api/v2/entries/en/") { Dictionary.freeDictionary(it) }
        http.createContext("/api/rest_v1/page/definition/") { Dictionary.wiktionary(it) }
        http.createContext("/v1beta/models/") { Gemini.generateContent(it) }
        http.executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
        http.start()
        val port = http.address.port
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host !in hosts) throw IOException("No network here for ${url.host}")
                    return URL("http", "127.0.0.1", port, url.file).openConnection()
                }
            }
        }
        server = http
    }
}

internal fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    close()
}

internal fun errorBody(message: String): String = JSONObject().put("message", message).toString()

/**
 * Tables of rows kept per user, the user being the bearer token (none for anonymous reads). Only
 * tokens that signIn issued are accepted, as the auth server would have issued them.
 */
class Backend {
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val users = mutableSetOf<String>()
    private var nextId = 1

    @Synchronized
    fun reset() {
        tables.clear()
        users.clear()
    }

    @Synchronized
    fun signIn(user: String) {
        users += user
    }

    /** Stores rows (a JSON array) for a user, as that user's POST would. */
    @Synchronized
    fun insert(table: String, user: String, rows: String) {
        val incoming = JSONArray(rows)
        for (index in 0 until incoming.length()) {
            tables.getOrPut(table) { mutableListOf() } += incoming.getJSONObject(index).put("user_id", user)
        }
    }

    /** A user's rows of a table, as a JSON array. */
    @Synchronized
    fun rows(table: String, user: String): String =
        JSONArray(tables[table].orEmpty().filter { it.optString("user_id") == user }).toString()

    @Synchronized
    fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("apikey").isNullOrBlank()) {
            return exchange.reply(401, errorBody("No API key found in request"))
        }
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val table = exchange.requestURI.path.removePrefix("/rest/v1/")
        if (table in SIGNED_IN_TABLES && user.isEmpty()) return exchange.reply(401, errorBody("JWT required"))
        // Any token that signIn never saw is refused as expired, whereas the real auth server
        // checks each token's signature and expiry.
        if (user.isNotEmpty() && user !in users) return exchange.reply(401, errorBody("JWT expired"))
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val filters = query.filterKeys { it !in setOf("select", "order", "on_conflict") }
        // Only the eq. and is. operators are understood; PostgREST's other operators, such as gt,
        // in or like, get a 400 here instead of filtering.
        if (filters.values.any { !it.startsWith("eq.") && !it.startsWith("is.") }) {
            return exchange.reply(400, errorBody("Unsupported filter"))
        }
        val rows = tables.getOrPut(table) { mutableListOf() }
        // Each request sees only the caller's own rows, matched on user_id, whereas in Supabase
        // what a user sees depends on each table's row-level security policies.
        fun matches(row: JSONObject) = row.optString("user_id") == user &&
            filters.all { (column, condition) -> matchesFilter(row.opt(column), condition) }
        when (exchange.requestMethod) {
            "GET" -> {
                val found = rows.filter(::matches).sortedWith(order(query["order"].orEmpty()))
                // Only a flat comma list of columns is understood, so a PostgREST rename, cast or
                // embedded resource becomes a literal column name and comes back as null.
                val columns = query["select"]?.takeIf { it != "*" }?.split(',')
                exchange.reply(200, JSONArray(found.map { row -> project(row, columns) }).toString())
            }
            "DELETE" -> {
                rows.removeAll(::matches)
                exchange.reply(204, "")
            }
            "POST" -> {
                val body = exchange.requestBody.bufferedReader().use { it.readText() }.trim()
                val incoming = if (body.startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
                val prefer = exchange.requestHeaders.getFirst("Prefer").orEmpty()
                val conflictColumns = query["on_conflict"]?.split(',').orEmpty()
                val written = mutableListOf<JSONObject>()
                for (index in 0 until incoming.length()) {
                    val row = JSONObject(incoming.getJSONObject(index).toString()).put("user_id", user)
                    // A conflict is looked for only on the columns named in on_conflict; without
                    // them every row is inserted, whereas the real database still enforces its own
                    // unique keys and answers 409.
                    val existing = rows.firstOrNull { old ->
                        conflictColumns.isNotEmpty() && conflictColumns.all { old.opt(it)?.toString() == row.opt(it)?.toString() }
                    }
                    if (existing != null && !prefer.contains("resolution=merge-duplicates")) {
                        return exchange.reply(409, errorBody("duplicate key value violates unique constraint"))
                    }
                    if (existing != null) {
                        row.keys().forEach { existing.put(it, row.get(it)) }
                        written += existing
                    } else {
                        // Missing ids come from one counter shared by every table, as strings such
                        // as "1" and "2", not from the table's own column default.
                        if (!row.has("id")) row.put("id", (nextId++).toString())
                        rows += row
                        written += row
                    }
                }
                exchange.reply(201, if (prefer.contains("return=representation")) JSONArray(written).toString() else "")
            }
            else -> exchange.reply(405, errorBody("Method not allowed"))
        }
    }

    private fun matchesFilter(value: Any?, condition: String): Boolean {
        val text = if (value == null || value == JSONObject.NULL) "null" else value.toString()
        return if (condition.startsWith("eq.")) text == condition.removePrefix("eq.") else text == condition.removePrefix("is.")
    }

    private fun order(raw: String): Comparator<JSONObject> {
        val keys = raw.split(',').filter { it.isNotBlank() }.map { it.substringBefore('.') to it.endsWith(".desc") }
        return Comparator { left, right ->
            for ((column, descending) in keys) {
                val a = left.opt(column)
                val b = right.opt(column)
                val result = if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
                else (a?.toString() ?: "").compareTo(b?.toString() ?: "")
                if (result != 0) return@Comparator if (descending) -result else result
            }
            0
        }
    }

    private fun project(row: JSONObject, columns: List<String>?): JSONObject {
        if (columns == null) return row
        return JSONObject().apply { columns.forEach { put(it, row.opt(it) ?: JSONObject.NULL) } }
    }

    private companion object {
        val SIGNED_IN_TABLES = setOf("study_saved_cues", "study_saved_words", "subtitle_tracks")
    }
}

/**
 * Answers from the entries of stubs/dictionary.json; an unknown word is a 404.
 */
object Dictionary {
    private val data by lazy { JSONObject(File("stubs/dictionary.json").readText()) }

    fun freeDictionary(exchange: HttpExchange) {
        val word = exchange.requestURI.path.removePrefix("/api/v2/entries/en/").lowercase()
        val entry = data.getJSONObject("freeDictionary").optJSONObject(word)
            ?: return exchange.reply(404, JSONObject().put("title", "No Definitions Found").toString())
        exchange.reply(200, JSONArray().put(entry).toString())
    }

    fun wiktionary(exchange: HttpExchange) {
        val term = exchange.requestURI.path.removePrefix("/api/rest_v1/page/definition/").lowercase()
        val entry = data.getJSONObject("wiktionary").optJSONObject(term)
            ?: return exchange.reply(404, JSONObject().put("title", "Not found.").toString())
        exchange.reply(200, entry.toString())
    }
}

/**
 * Not a model: checks the API key and builds a lesson in the generateContent response shape from
 * the sentence and language named in the prompt.
 */
object Gemini {
    fun generateContent(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("x-goog-api-key") != StubServers.GEMINI_API_KEY) {
            val error = JSONObject().put("code", 400).put("message", "API key not valid. Please pass a valid API key.")
            return exchange.reply(400, JSONObject().put("error", error).toString())
        }
        val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        val prompt = request.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
        val sentence = Regex("""Source sentence: "(.*)"""").find(prompt)?.groupValues?.get(1).orEmpty()
        val language = Regex("""(?:naturally into|already saved this) ([^.:"]+?)(?:\.| translation)""")
            .find(prompt)?.groupValues?.get(1).orEmpty()
        val translation = "($language) $sentence"
        val words = sentence.split(' ').filter { it.isNotBlank() }
        val blankWord = words.maxByOrNull { it.length }.orEmpty()
        val otherWords = (words.filter { it != blankWord } + listOf("always", "never", "maybe")).distinct().take(3)
        fun question(kind: String, prompt: String, options: List<String>, answer: String) = JSONObject()
            .put("kind", kind).put("prompt", prompt).put("options", JSONArray(options))
            .put("answer", answer).put("explanation", "($language) $answer")
        val lesson = JSONObject()
            .put("translation", translation)
            .put("questions", JSONArray()
                .put(question("meaning", "What does \"$sentence\" mean?", listOf(translation) + otherWords.map { "($language) $it" }, translation))
                .put(question("blank", sentence.replace(blankWord, "____"), listOf(blankWord) + otherWords, blankWord))
                .put(question("recall", translation, emptyList(), sentence)))
        val part = JSONObject().put("text", lesson.toString())
        val candidate = JSONObject().put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(part)))
        exchange.reply(200, JSONObject().put("candidates", JSONArray().put(candidate)).toString())
    }
}
