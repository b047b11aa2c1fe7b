/*
 * Checks Scrypt.derive against two known-answer vectors, and AgeCrypto.decrypt against a
 * passphrase-encrypted resource file that must decrypt to a known greeting. It also checks that a
 * corrupted file or a wrong passphrase is refused, each with its own exception type.
 */
package cz.torrezo.note

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.security.GeneralSecurityException

/** Scrypt against RFC 7914 vectors; AgeCrypto against a file made by Debian's age 1.1.1 (`age -p`). */
class CryptoTest {
	/**
	 * Turns each pair of hex digits into one byte, so "0aff" gives 10 and -1.
	 */
	private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
	private val hello = javaClass.getResourceAsStream("hello.age")!!.readBytes()
	private val passphrase = "test passphrase".toCharArray()

	@Test fun scryptRfc7914() {
		assertArrayEquals(hex("77d6576238657b203b19ca42c18a0497f16b4844e3074ae8dfdffa3fede21442" +
			"fcd0069ded0948f8326a753a0fc81f17e8d3e0fb2e0d3628cf35e20c38d18906"),
			Scrypt.derive(ByteArray(0), ByteArray(0), 16, 1, 1, 64))
		assertArrayEquals(hex("fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b373162" +
			"2eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640"),
			Scrypt.derive("password".toByteArray(), "NaCl".toByteArray(), 1024, 8, 16, 64))
	}

	@Test fun decryptsAgeFile() {
		assertEquals("Hello from age 1.1.1.\n", String(AgeCrypto.decrypt(hello, passphrase)))
	}

	@Test fun refusesTamperedFileAndWrongPassphrase() {
		// Flips the lowest bit of the fifth byte from the end, on a copy so the shared bytes stay
		// intact.
		val tampered = hello.copyOf().also { it[it.size - 5] = (it[it.size - 5].toInt() xor 1).toByte() }
		assertThrows(IOException::class.java) { AgeCrypto.decrypt(tampered, passphrase) }
		// A wrong passphrase fails with GeneralSecurityException, unlike the IOException for
		// damaged content, so callers can tell the two apart.
		assertThrows(GeneralSecurityException::class.java) { AgeCrypto.decrypt(hello, "wrong".toCharArray()) }
	}
}
