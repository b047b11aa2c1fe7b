/*
 * Declares another widget class that adds nothing and takes all its behavior from NoteWidget.
 */
package cz.torrezo.note

class NoteWidgetWide : NoteWidget()
