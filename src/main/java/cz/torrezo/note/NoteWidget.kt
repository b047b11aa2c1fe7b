package cz.torrezo.note

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.io.File

/**
 * Home-screen widget showing one note: its name and the start of its text. The note each
 * widget shows is kept in the app's preferences under [widgetKey]; a tap opens it in the app.
 * NoteWidgetLarge and NoteWidgetWide are the same widget in other sizes.
 */
open class NoteWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(context, manager, id)
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        val edit = prefs(context).edit()
        for (id in ids) edit.remove(widgetKey(id))
        edit.apply()
    }

    companion object {
        private const val KEY_ROOT = "root_tree_uri"
        private val PROVIDERS = listOf(NoteWidget::class.java, NoteWidgetLarge::class.java, NoteWidgetWide::class.java)

        private fun prefs(context: Context) = context.getSharedPreferences("note", Context.MODE_PRIVATE)

        /** Preference key of the note widget [id] shows. */
        fun widgetKey(id: Int) = "widget_$id"

        /** The notes folder the app uses, while its read and write grant holds; else null. */
        fun repository(context: Context): NotesRepository? {
            val tree = prefs(context).getString(KEY_ROOT, null)?.let(Uri::parse) ?: return null
            val granted = context.contentResolver.persistedUriPermissions.any {
                it.uri == tree && it.isReadPermission && it.isWritePermission
            }
            return if (granted) NotesRepository(context.contentResolver, tree, File(context.cacheDir, "previews.json")) else null
        }

        /** Make widget [id] show the note at [uri]. */
        fun bind(context: Context, id: Int, uri: Uri) {
            prefs(context).edit().putString(widgetKey(id), uri.toString()).apply()
        }

        /** Draw widget [id]: the bound note, or a line saying it is encrypted, missing or still to choose. */
        @Synchronized // one draw at a time, so a draw from an older state never lands after a newer one
        fun render(context: Context, manager: AppWidgetManager, id: Int) {
            val uri = prefs(context).getString(widgetKey(id), null)?.let(Uri::parse)
            val note = uri?.let { runCatching { repository(context)?.load(it) }.getOrNull() }
            val views = RemoteViews(context.packageName, R.layout.widget_note)
            views.setTextViewText(R.id.widget_note_name, note?.displayName.orEmpty())
            views.setTextViewText(R.id.widget_note_body, when {
                uri == null -> context.getString(R.string.widget_note_choose)
                note == null -> context.getString(R.string.widget_note_missing)
                note.isEncrypted -> context.getString(R.string.widget_note_encrypted)
                else -> note.preview
            })
            // A bound widget opens its note; an unbound one opens the picker.
            val tap = if (uri != null) {
                Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_NOTE).setData(uri)
            } else {
                Intent(context, NoteWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            }
            views.setOnClickPendingIntent(R.id.widget_note_root, PendingIntent.getActivity(
                context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            manager.updateAppWidget(id, views)
        }

        /** Redraw every note widget, in all three sizes. */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (provider in PROVIDERS) {
                for (id in manager.getAppWidgetIds(ComponentName(context, provider))) render(context, manager, id)
            }
        }

        /** Widgets showing the note at [from] follow it to [to] (a rename, a move or the trash). */
        fun moved(context: Context, from: Uri, to: Uri) {
            if (from == to) return
            val prefs = prefs(context)
            val edit = prefs.edit()
            for ((key, value) in prefs.all) {
                if (key.startsWith("widget_") && value == from.toString()) edit.putString(key, to.toString())
            }
            edit.apply()
        }
    }
}
