/*
 * Shared Compose pieces for the app's sheets and forms (icon and pill buttons, a one-line text
 * field, labels, titles, switch and choice rows, a colour picker), plus plain helpers that format
 * timestamps, byte sizes, titles and counts. The composables take their colours from
 * LocalNoteColors and their text styles from noteText, so they follow whatever theme supplies
 * those. NoteSheet is the outer shell, SheetButtons is built from two PillButtons, and NoteField
 * embeds a NoteIconButton as its eye toggle. Apart from NoteField's focus and visibility flags,
 * the composables keep no state of their own: callers pass in values and receive changes through
 * callbacks.
 */
package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Ghost icon button with a 24dp icon inside a 48dp (by default) touch target. */
@Composable
fun NoteIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    tint: Color = LocalNoteColors.current.text,
) {
    // Only the touch target scales with size; the icon stays 24dp.
    // The icon art is a placeholder, so the button shows its word under it. Material's IconButton
    // clips to a 40dp circle: a pill at least [size] across grows as wide as the word instead.
    Box(
        modifier.minimumInteractiveComponentSize().defaultMinSize(size, size).clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 4dp side padding keeps a long word off the pill's curved ends. Because the Box only
        // sets minimum sizes, a word wider than [size] widens the whole button rather than being
        // cut off.
        Column(Modifier.padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon stays at 24dp even when [size] is 44dp, as in NoteField, or larger.
            Icon(icon, description, Modifier.size(24.dp), tint)
            // The label is forced onto one line with no wrapping, so its full width decides how
            // wide the button grows.
            Text(description, style = noteText(9.sp, color = tint), maxLines = 1, softWrap = false)
        }
    }
}

/**
 * Bottom-sheet action button, filled or outlined, that fades when inactive.
 * Tapping while inactive or [loading] does nothing.
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    danger: Boolean = false,
    active: Boolean = true,
    loading: Boolean = false,
) {
    // Each state is applied by fading colours to 40% alpha, not by swapping them, so an inactive
    // button keeps its look at lower contrast.
    val colors = LocalNoteColors.current
    val radius = 26.dp
    val alpha = if (active) 1f else 0.4f
    val container = if (danger) colors.dangerBg else colors.accent
    // An outlined button always uses the plain text colour, and [danger] then has no effect on it.
    // Only a filled danger button switches to the danger background and foreground pair.
    val content = if (!filled) colors.text else if (danger) colors.dangerFg else colors.onAccent
    // The fixed 52dp height means the spinner can replace the text without the row changing size.
    // Clicks are off while inactive or loading, and neither state changes the shape.
    Box(
        modifier
            .height(52.dp)
            .clip(RoundedCornerShape(radius))
            .then(
                if (filled) Modifier.background(container.copy(alpha = alpha))
                else Modifier.border(1.dp, colors.outline.copy(alpha = alpha), RoundedCornerShape(radius)),
            )
            .clickable(enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses the same faded content colour as the text, so a loading button that is
        // also inactive stays dimmed.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                color = content.copy(alpha = alpha),
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                style = noteText(15.sp, FontWeight.SemiBold, content.copy(alpha = alpha)),
            )
        }
    }
}

/** One-line text field: 52dp tall, 1dp outline, accent border on focus, optional eye-toggle. */
@Composable
fun NoteField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    password: Boolean = false,
    error: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    options: KeyboardOptions = KeyboardOptions.Default,
    focus: FocusRequester? = null,
) {
    // The border follows a fixed order. Error wins over focus, and focus wins over the idle
    // outline, so a focused field with an error still shows the error colour.
    val colors = LocalNoteColors.current
    // This flag is set only by onFocusChanged on the inner BasicTextField. It is local UI state
    // and is not reported to the caller.
    var focused by remember { mutableStateOf(false) }
    // Passphrase visibility is remembered per field and starts hidden each time the field enters
    // the composition. Because it is not tied to [password], it keeps its value if that flag
    // changes.
    var shown by remember { mutableStateOf(false) }
    val radius = 14.dp
    val border: Color
    val width: Dp
    when {
        error -> { border = colors.error; width = 1.5.dp }
        focused -> { border = colors.accent; width = 1.5.dp }
        else -> { border = colors.outline; width = 1.dp }
    }
    // The end padding shrinks to 4dp when the eye toggle is shown, because that button's own 44dp
    // to 48dp touch target supplies the spacing.
    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colors.bg, RoundedCornerShape(radius))
            .border(width, border, RoundedCornerShape(radius))
            .padding(start = 16.dp, end = if (password) 4.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes all width left over from the eye toggle. The caller's FocusRequester is
        // attached only when one is given.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { focused = it.isFocused }
                .let { m -> if (focus != null) m.focusRequester(focus) else m },
            textStyle = noteText(16.sp, color = colors.text, letterSpacing = letterSpacing),
            keyboardOptions = options,
            singleLine = true,
            visualTransformation = if (password && !shown) PasswordVisualTransformation()
                else VisualTransformation.None,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                // Centre the text vertically.
                Box(contentAlignment = Alignment.CenterStart) {
                    // BasicTextField draws no placeholder of its own.
                    if (value.isEmpty() && placeholder != null) {
                        // The placeholder shows only while the value is empty, so it disappears as
                        // soon as the first character is typed.
                        Text(placeholder, style = noteText(16.sp, color = colors.muted))
                    }
                    // The inner field is drawn after the placeholder, so the cursor appears on top
                    // of the hint text.
                    inner()
                }
            },
        )
        // The eye toggle only switches the local shown flag. It never calls onValueChange, so the
        // value is unchanged and only its masking changes.
        if (password) {
            NoteIconButton(
                icon = if (shown) NoteIcons.eyeOff else NoteIcons.eye,
                description = if (shown) "Hide passphrase" else "Show passphrase",
                onClick = { shown = !shown },
                size = 44.dp,
                tint = colors.muted,
            )
        }
    }
}

/** 12sp muted label above a field. */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = noteText(12.sp, color = LocalNoteColors.current.muted))
}

/** 24sp SemiBold sheet title with tight tracking, single line with ellipsis. */
@Composable
fun SheetTitle(text: String, modifier: Modifier = Modifier) {
    val colors = LocalNoteColors.current
    Text(
        text,
        modifier,
        style = noteText(24.sp, FontWeight.SemiBold, colors.text, letterSpacing = (-0.02).em),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The themed modal sheet shell: a drag handle over a hairline top border, and
 * a body with horizontal and bottom padding plus the system nav-bar inset.
 */
@Composable
fun NoteSheet(
    onDismiss: () -> Unit,
    state: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    horizontalPadding: Dp = 20.dp,
    // Breathing room below the last row.
    bottomPadding: Dp = 28.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sheet colours come from the theme. Tonal elevation is set to zero so Material does not tint
    // the sheet colour.
    val colors = LocalNoteColors.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.sheet,
        contentColor = colors.text,
        tonalElevation = 0.dp,
        scrimColor = colors.scrim,
        dragHandle = {
            Box(
                Modifier.fillMaxWidth().drawBehind {
                    // A 1dp stroke centred at y = 0.5dp covers y from 0 to 1dp, so the hairline
                    // sits flush against the top edge of the sheet.
                    drawLine(
                        colors.sheetBorder, Offset(0f, 0.5.dp.toPx()),
                        Offset(size.width, 0.5.dp.toPx()), 1.dp.toPx(),
                    )
                },
                contentAlignment = Alignment.TopCenter,
            ) {
                // The 4dp bar plus 10dp above and 18dp below gives a 32dp handle strip before the
                // body starts.
                Box(
                    Modifier.padding(top = 10.dp, bottom = 18.dp)
                        .size(36.dp, 4.dp)
                        .background(colors.handle, RoundedCornerShape(2.dp)),
                )
            }
        },
        // No sheet-level insets; the body pads for the navigation bar itself.
        contentWindowInsets = { WindowInsets(0) },
    ) {
        // Padding is applied outside-in: horizontal, then [bottomPadding], then the navigation-bar
        // inset. This keeps the bottom gap above the system bar rather than overlapping it.
        Column(
            Modifier
                .padding(horizontal = horizontalPadding)
                .padding(bottom = bottomPadding)
                .navigationBarsPadding(),
        ) { content() }
    }
}

/**
 * A sheet's footer actions: an outlined Cancel beside the filled [confirm]
 * [PillButton] (danger red if [danger]), equal weight, 10dp apart.
 */
@Composable
fun SheetButtons(
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    active: Boolean = true,
    loading: Boolean = false,
    danger: Boolean = false,
) {
    // The row is top-aligned. The two pills share a fixed 52dp height, so they still line up.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel is never marked inactive or loading, so the sheet can still be cancelled while
        // the confirm action is running.
        PillButton("Cancel", onCancel, Modifier.weight(1f), filled = false)
        // [active] and [loading] apply only to the confirm pill. [danger] turns it red, and the
        // equal weights split the width evenly after the 10dp gap.
        PillButton(confirm, onConfirm, Modifier.weight(1f), danger = danger,
            active = active, loading = loading)
    }
}

/** A labelled switch row. */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label takes all remaining width, which pushes the switch to the end of the row. A long
    // label wraps instead of squeezing the switch.
    val colors = LocalNoteColors.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = noteText(15.sp, color = colors.text))
        // The unchecked track uses the tile colour with an outline border, so an off switch is
        // still visible against the sheet background.
        Switch(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.onAccent,
                checkedTrackColor = colors.accent,
                uncheckedThumbColor = colors.muted,
                uncheckedTrackColor = colors.tile,
                uncheckedBorderColor = colors.outline,
            ),
        )
    }
}

/** One pill of a segmented-style picker; accent-tinted when selected. */
@Composable
fun RowScope.Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // As a RowScope extension it takes weight 1f, so all Choice pills in one Row share the width
    // equally.
    val colors = LocalNoteColors.current
    val radius = 22.dp
    Box(
        Modifier
            .weight(1f)
            .height(44.dp)
            .clip(RoundedCornerShape(radius))
            .then(
                if (selected) Modifier.background(colors.accentTint)
                else Modifier.border(1.dp, colors.outline, RoundedCornerShape(radius)),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Selection is shown twice: a tinted fill instead of the outline, and accent-coloured
        // text.
        Text(
            label,
            style = noteText(14.sp, FontWeight.Medium,
                if (selected) colors.accent else colors.text),
        )
    }
}

/**
 * The palette picker: one circular swatch per tile colour. The chosen one
 * gets an accent ring and a check badge. Wraps onto further rows.
 */
@Composable
fun ColourSwatches(chosen: Int?, onPick: (Int) -> Unit, modifier: Modifier = Modifier) {
    // [chosen] is an index into colors.tileColours, and null leaves every swatch unselected.
    // onPick receives that same index, not the colour itself.
    val colors = LocalNoteColors.current
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        colors.tileColours.forEachIndexed { i, c ->
            val sel = chosen == i
            // The border is drawn after clip and background, so the ring sits over the colour. A
            // selected swatch gets a 2dp accent ring instead of the 1dp outline.
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(c)
                    .border(
                        if (sel) 2.dp else 1.dp,
                        if (sel) colors.accent else colors.outline,
                        CircleShape,
                    )
                    .clickable { onPick(i) },
                contentAlignment = Alignment.Center,
            ) {
                if (sel) {
                    // The badge's content description comes from TileColourNames at the same
                    // index. getOrNull gives null when there is no name at that position.
                    Icon(
                        NoteIcons.checkBadge, TileColourNames.getOrNull(i),
                        Modifier.size(14.dp), colors.accent,
                    )
                }
            }
        }
    }
}

/** A quiet, centred one-line hint in small muted text. */
@Composable
fun HintLine(text: String, modifier: Modifier = Modifier) {
    // The hint is limited to one line with the default clip overflow, so long text is cut off
    // without an ellipsis.
    val colors = LocalNoteColors.current
    Text(
        text, modifier.fillMaxWidth(),
        style = noteText(11.sp, color = colors.muted, lineHeight = 14.sp),
        maxLines = 1,
        textAlign = TextAlign.Center,
    )
}

/** Short timestamp: time of day for today, day and month within this year, else with the year. */
fun tileDate(ms: Long): String {
    // Both calendars use the device's default time zone, the same one SimpleDateFormat formats in,
    // so the day comparison and the output agree.
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = ms }
    val sameYear = now[Calendar.YEAR] == then[Calendar.YEAR]
    // Today's day of year in the current year gives "HH:mm", for example "09:05". Another day in
    // the same year gives day and month. Any other year adds the year. A later time today also
    // counts as today.
    val pattern = when {
        sameYear && now[Calendar.DAY_OF_YEAR] == then[Calendar.DAY_OF_YEAR] -> "HH:mm"
        sameYear -> "d MMM"
        else -> "d MMM yyyy"
    }
    // Locale.ENGLISH keeps month abbreviations in English whatever the device language is.
    return SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(ms))
}

/** Size for display in binary units (1 KB = 1024 B). */
fun humanSize(bytes: Long): String = when {
    // Worked values: 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB". Values
    // above the megabyte range are still shown in MB.
    bytes < 1024 -> "$bytes B"
    // Locale.ROOT forces a dot as the decimal separator. Rounding to one place means 1048575 bytes
    // shows as "1024.0 KB".
    bytes < 1024 * 1024 -> "%.1f KB".format(Locale.ROOT, bytes / 1024.0)
    else -> "%.1f MB".format(Locale.ROOT, bytes / (1024.0 * 1024))
}

/** Display title: the name, prefixed by its sub-path when there is one. */
fun titleOf(subPath: String, name: String?): String =
    if (subPath.isEmpty()) name ?: "" else "$subPath/${name ?: ""}"

/**
 * The plural just appends "s" when n is not 1, for example "0 notes", "1 note" and "3 notes".
 * Nouns with irregular plurals come out wrong, such as "2 boxs".
 */
fun countOf(n: Int, noun: String) = "$n $noun${if (n == 1) "" else "s"}"
