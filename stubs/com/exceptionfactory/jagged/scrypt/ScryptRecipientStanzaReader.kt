// Stand-in for jagged's scrypt recipient module (jagged-scrypt), which the registry doesn't serve.
package com.exceptionfactory.jagged.scrypt

import com.exceptionfactory.jagged.FileKey
import com.exceptionfactory.jagged.RecipientStanza
import com.exceptionfactory.jagged.RecipientStanzaReader
import com.exceptionfactory.jagged.UnsupportedRecipientStanzaException
import com.exceptionfactory.jagged.framework.codec.CanonicalBase64
import com.exceptionfactory.jagged.framework.crypto.EncryptedFileKey
import com.exceptionfactory.jagged.framework.crypto.FileKeyDecryptor

/**
 * Unwraps the file key from the age header's scrypt stanza, which must be the header's only
 * stanza. A wrong passphrase fails in the decryptor (AEADBadTagException).
 */
class ScryptRecipientStanzaReader(
	private val producer: DerivedWrapKeyProducer,
	private val decryptor: FileKeyDecryptor,
) : RecipientStanzaReader {
	override fun getFileKey(recipientStanzas: Iterable<RecipientStanza>): FileKey {
		val stanzas = recipientStanzas.toList()
		if (stanzas.none { it.type == TYPE }) throw UnsupportedRecipientStanzaException("No scrypt stanza")
		if (stanzas.size != 1) throw UnsupportedRecipientStanzaException("scrypt stanza must be the only stanza")
		val args = stanzas[0].arguments
		val body = stanzas[0].body
		if (args.size != 2) throw UnsupportedRecipientStanzaException("scrypt stanza needs salt and work factor")
		// The framework decoder refuses padding, whitespace and non-canonical trailing bits.
		val salt = try {
			CanonicalBase64.getDecoder().decode(args[0].toByteArray(Charsets.US_ASCII))
		} catch (e: IllegalArgumentException) {
			throw UnsupportedRecipientStanzaException("scrypt salt not canonical base64")
		}
		if (salt.size != 16) throw UnsupportedRecipientStanzaException("scrypt salt not 16 bytes")
		// Decimal without sign or leading zero, 1..22.
		val workFactor = args[1].takeIf { it.matches(Regex("[1-9][0-9]?")) }?.toInt()
		if (workFactor == null || workFactor > MAX_WORK_FACTOR) {
			throw UnsupportedRecipientStanzaException("scrypt work factor ${args[1]} not accepted")
		}
		// A 16-byte file key plus the 16-byte ChaCha20-Poly1305 tag.
		if (body.size != 32) throw UnsupportedRecipientStanzaException("scrypt body not 32 bytes")
		return decryptor.getFileKey(EncryptedFileKey(body), producer.getWrapKey(salt, workFactor))
	}

	companion object {
		const val TYPE = "scrypt"
		private const val MAX_WORK_FACTOR = 22
	}
}
