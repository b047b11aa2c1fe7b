// Stand-in for jagged's scrypt recipient module (jagged-scrypt), which the registry doesn't serve.
package com.exceptionfactory.jagged.scrypt

import com.exceptionfactory.jagged.FileKey
import com.exceptionfactory.jagged.RecipientStanza
import com.exceptionfactory.jagged.RecipientStanzaWriter
import com.exceptionfactory.jagged.framework.codec.CanonicalBase64
import com.exceptionfactory.jagged.framework.crypto.FileKeyEncryptor
import java.security.SecureRandom

/** Writes the age `-> scrypt <salt> <log2 N>` stanza whose body is the wrapped file key. */
class ScryptRecipientStanzaWriter(
	private val producer: DerivedWrapKeyProducer,
	private val workFactor: Int,
	private val encryptor: FileKeyEncryptor,
) : RecipientStanzaWriter {
	override fun getRecipientStanzas(fileKey: FileKey): Iterable<RecipientStanza> {
		val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
		val body = encryptor.getEncryptedFileKey(fileKey, producer.getWrapKey(salt, workFactor)).encoded
		val args = listOf(CanonicalBase64.getEncoder().encodeToString(salt), workFactor.toString())
		return listOf(object : RecipientStanza {
			override fun getType() = ScryptRecipientStanzaReader.TYPE
			override fun getArguments() = args
			override fun getBody() = body.clone()
		})
	}
}
