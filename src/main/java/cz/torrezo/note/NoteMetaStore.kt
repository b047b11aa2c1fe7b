package cz.torrezo.note

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * [NoteMeta] per note, kept in preferences and keyed by the note's root-relative path, so
 * the note files stay as they are. A note with the default meta has no entry.
 */
class NoteMetaStore(private val prefs: SharedPreferences) {

    operator fun get(path: String): NoteMeta = prefs.getString(path, null)?.let(::decode) ?: NoteMeta()

    operator fun set(path: String, meta: NoteMeta) {
        val edit = prefs.edit()
        if (meta == NoteMeta()) edit.remove(path) else edit.putString(path, encode(meta))
        edit.apply()
    }

    fun all(): Map<String, NoteMeta> =
        prefs.all.mapNotNull { (path, v) -> (v as? String)?.let { path to decode(it) } }.toMap()

    /** Carry the entries of [from] and of everything under it over to [to]. */
    fun move(from: String, to: String) {
        val edit = prefs.edit()
        for ((path, v) in prefs.all) if (v is String && under(path, from)) {
            edit.remove(path).putString(to + path.substring(from.length), v)
        }
        edit.apply()
    }

    /** Drop the entries of [path] and of everything under it. */
    fun remove(path: String) {
        val edit = prefs.edit()
        for (key in prefs.all.keys) if (under(key, path)) edit.remove(key)
        edit.apply()
    }

    private fun under(key: String, path: String) = key == path || key.startsWith("$path/")

    private fun encode(m: NoteMeta) =
        JSONObject().put("colour", m.colour).put("lineNumbers", m.lineNumbers).put("wrap", m.wrap).toString()

    private fun decode(s: String) = runCatching {
        JSONObject(s).let { NoteMeta(it.optInt("colour"), it.optBoolean("lineNumbers"), it.optBoolean("wrap")) }
    }.getOrDefault(NoteMeta())
}
