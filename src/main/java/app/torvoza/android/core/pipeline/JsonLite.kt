package app.torvoza.android.core.pipeline

import org.json.JSONObject

/** The little JSON the Dreamer gateway needs, on the platform's org.json. */
object JsonLite {
    fun objectOf(fields: Map<String, Any?>): String = JSONObject(fields).toString()

    /** The named field when it is a string; null when it is absent, not a string, or the text is not a JSON object. */
    fun stringField(json: String, name: String): String? =
        runCatching { JSONObject(json).opt(name) as? String }.getOrNull()
}
