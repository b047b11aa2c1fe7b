package cz.torrezo.note

/** Modification time, size, status-change time and access time of a file. */
data class FileTimes(val lastModified: Long, val size: Long, val changed: Long, val accessed: Long)
