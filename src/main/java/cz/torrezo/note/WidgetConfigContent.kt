/*
 * Content of the widget configuration screen. It applies the saved theme and shows the note
 * picker. Once a note is picked, it binds that note to the widget id and draws the widget on a
 * background thread. It then returns OK with the id and closes.
 */
package cz.torrezo.note

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.concurrent.thread

internal class WidgetConfigContent(
    private val theme: Theme,
    private val activity: NoteWidgetConfigActivity,
    private val id: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val dark: Boolean = when (theme) {
            Theme.SYSTEM -> isSystemInDarkTheme()
            Theme.LIGHT -> false
            Theme.DARK -> true
        }
        NoteTheme(dark = dark) {
            // Remembered per activity and widget id, so the picker keeps the same callback across
            // recompositions.
            val onPick: (Uri) -> Unit = remember(activity, id) {
                { uri: Uri ->
                    NoteWidget.bind(activity, id, uri)
                    // Render the widget off the main thread before closing the configuration screen.
                    thread {
                        val manager = AppWidgetManager.getInstance(activity)
                        NoteWidget.render(activity, manager, id)
                    }
                    // The host reads the widget id from this result; without RESULT_OK the host
                    // treats configuration as cancelled.
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                    activity.finish()
                }
            }
            activity.Picker(onPick)
        }
    }
}
