package cz.torrezo.note

/** A file timestamp: modified, changed or accessed. */
enum class TimeKind { MODIFIED, CHANGED, ACCESSED }
