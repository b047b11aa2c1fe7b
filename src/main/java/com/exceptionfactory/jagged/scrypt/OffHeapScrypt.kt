/*
 * Builds age scrypt recipient stanza readers and writers whose wrap key comes from Scrypt.derive.
 * The derivation runs over the passphrase bytes, the scrypt label followed by the stanza salt, and
 * a cost of two raised to the work factor.
 */
package com.exceptionfactory.jagged.scrypt

import com.exceptionfactory.jagged.RecipientStanzaReader
import com.exceptionfactory.jagged.RecipientStanzaWriter
import com.exceptionfactory.jagged.framework.crypto.CipherKey
import com.exceptionfactory.jagged.framework.crypto.FileKeyDecryptorFactory
import com.exceptionfactory.jagged.framework.crypto.FileKeyEncryptorFactory
import cz.torrezo.note.Scrypt
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

object OffHeapScrypt {
	private const val SALT_LABEL = "age-encryption.org/v1/scrypt"

	fun reader(passphrase: ByteArray): RecipientStanzaReader =
		ScryptRecipientStanzaReader(Producer(passphrase), FileKeyDecryptorFactory().newFileKeyDecryptor())

	fun writer(passphrase: ByteArray, workFactor: Int): RecipientStanzaWriter =
		ScryptRecipientStanzaWriter(Producer(passphrase), workFactor, FileKeyEncryptorFactory().newFileKeyEncryptor())

	private class Producer(private val passphrase: ByteArray) : DerivedWrapKeyProducer {
		@Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
		override fun getWrapKey(salt: ByteArray, workFactor: Int): CipherKey {
			// Throws IllegalArgumentException for work factors outside 1..22, so the shift below
			// stays within range.
			require(workFactor in 1..22) { "scrypt work factor $workFactor out of range" }
			val derivationSalt = SALT_LABEL.toByteArray(Charsets.UTF_8) + salt
			// 1 shl workFactor turns the exponent into the cost: the default factor 17 gives
			// 131072.
			return CipherKey(Scrypt.derive(passphrase, derivationSalt, 1 shl workFactor, 8, 1, 32))
		}
	}
}
