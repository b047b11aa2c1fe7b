/*
 * Encrypts and decrypts whole byte arrays in the age format with a passphrase, running jagged's
 * streaming channels over in-memory streams with an OffHeapScrypt writer or reader as the only
 * recipient. The passphrase CharArray is turned into UTF-8 bytes before key derivation.
 * isEncrypted only checks that the data starts with the age header text.
 */
package cz.torrezo.note

import com.exceptionfactory.jagged.framework.stream.StandardDecryptingChannelFactory
import com.exceptionfactory.jagged.framework.stream.StandardEncryptingChannelFactory
import com.exceptionfactory.jagged.scrypt.OffHeapScrypt
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.security.GeneralSecurityException

/** age symmetric (passphrase) encryption via jagged. */
object AgeCrypto {
	const val MAGIC = "age-encryption.org/v1"
	const val WORK_FACTOR = 17

	fun isEncrypted(data: ByteArray): Boolean {
		val m = MAGIC.toByteArray(Charsets.UTF_8)
		// Data shorter than the magic returns false rather than letting copyOfRange throw.
		return data.size >= m.size && data.copyOfRange(0, m.size).contentEquals(m)
	}

	fun encrypt(plaintext: ByteArray, passphrase: CharArray, workFactor: Int = WORK_FACTOR): ByteArray {
		val out = ByteArrayOutputStream()
		val writer = OffHeapScrypt.writer(bytes(passphrase), workFactor)
		StandardEncryptingChannelFactory().newEncryptingChannel(Channels.newChannel(out), listOf(writer)).use { ch ->
			val buf = ByteBuffer.wrap(plaintext)
			// A channel write may take only part of the buffer, so the loop repeats until all of
			// it is consumed; use closes the channel, finishing the output before out is read.
			while (buf.hasRemaining()) ch.write(buf)
		}
		return out.toByteArray()
	}

	@Throws(IOException::class, GeneralSecurityException::class)
	fun decrypt(ciphertext: ByteArray, passphrase: CharArray): ByteArray {
		val reader = OffHeapScrypt.reader(bytes(passphrase))
		val out = ByteArrayOutputStream()
		StandardDecryptingChannelFactory().newDecryptingChannel(Channels.newChannel(ByteArrayInputStream(ciphertext)), listOf(reader)).use { ch ->
			val buf = ByteBuffer.allocate(64 * 1024)
			// read returns -1 at end of stream; each pass flips the buffer to copy the bytes just
			// read, then clears it for the next chunk of up to 64 KiB.
			while (ch.read(buf) >= 0) {
				buf.flip()
				out.write(buf.array(), 0, buf.limit())
				buf.clear()
			}
		}
		return out.toByteArray()
	}

	private fun bytes(passphrase: CharArray) = String(passphrase).toByteArray(Charsets.UTF_8)
}
