package cz.torrezo.note

/** The passphrase sheet's purpose: open an encrypted note, or encrypt a plain one. */
enum class Prompt { UNLOCK, ENCRYPT }
