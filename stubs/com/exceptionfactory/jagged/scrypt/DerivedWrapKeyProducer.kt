// Stand-in for jagged's scrypt recipient module (jagged-scrypt), which the registry doesn't serve.
package com.exceptionfactory.jagged.scrypt

import com.exceptionfactory.jagged.framework.crypto.CipherKey
import java.security.GeneralSecurityException

/** Derives the key that wraps the age file key from a stanza's salt and work factor (log2 N). */
interface DerivedWrapKeyProducer {
	@Throws(GeneralSecurityException::class)
	fun getWrapKey(salt: ByteArray, workFactor: Int): CipherKey
}
