/*
 * Adds a coloured, underlined span over each range that findLinks reports, keeping the text's
 * existing spans and paragraph styles.
 */
package cz.torrezo.note

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.graphics.Color

/** Underlines links without changing the text, so the offsets map one-to-one. */
internal class LinkTransformation(private val colour: Color) : VisualTransformation {
	override fun filter(text: AnnotatedString): TransformedText {
		val matches = findLinks(text.text)
		// With no matches, the input is returned as it is and no new string is built.
		if (matches.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
		// findLinks ranges are inclusive, so the span end is last + 1: a match at 0..4 styles
		// offsets 0 up to 5, exclusive.
		val styled = AnnotatedString(
			text.text,
			text.spanStyles + matches.map { (r, _) ->
				AnnotatedString.Range(
					SpanStyle(color = colour, textDecoration = TextDecoration.Underline),
					r.first, r.last + 1,
				)
			},
			text.paragraphStyles,
		)
		return TransformedText(styled, OffsetMapping.Identity)
	}
}
