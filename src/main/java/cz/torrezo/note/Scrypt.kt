package cz.torrezo.note

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * scrypt (RFC 7914). The N blocks of working memory (128 * r * N bytes) live in direct,
 * little-endian buffers off the Java heap, split into chunks of at most 1 GiB.
 */
object Scrypt {
	fun derive(passphrase: ByteArray, salt: ByteArray, N: Int, r: Int, p: Int, dkLen: Int): ByteArray {
		require(N > 1 && N and (N - 1) == 0) { "N must be a power of 2 above 1" }
		require(r > 0 && p > 0 && dkLen > 0) { "r, p and dkLen must be positive" }
		// HMAC pads its key with zeros, so one zero byte is the same key as an empty one
		// (which SecretKeySpec refuses).
		val mac = Mac.getInstance("HmacSHA256")
		mac.init(SecretKeySpec(if (passphrase.isEmpty()) ByteArray(1) else passphrase, "HmacSHA256"))
		val words = 32 * r
		val b = pbkdf2(mac, salt, p * words * 4)
		val ints = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
		// Blocks per chunk: a power of two, so a block index splits into chunk and offset.
		val blocksPerChunk = Integer.highestOneBit(maxOf(1, (1 shl 28) / words)).coerceAtMost(N)
		val v = Array(N / blocksPerChunk) {
			ByteBuffer.allocateDirect(blocksPerChunk * words * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
		}
		val x = IntArray(words)
		for (i in 0 until p) {
			ints.position(i * words)
			ints.get(x)
			ints.position(i * words)
			ints.put(roMix(x, v, blocksPerChunk, N, r))
		}
		return pbkdf2(mac, b, dkLen)
	}

	/** PBKDF2-HMAC-SHA256 with one iteration. */
	private fun pbkdf2(mac: Mac, salt: ByteArray, len: Int): ByteArray {
		val out = ByteArray(len)
		var i = 1
		while ((i - 1) * 32 < len) {
			mac.update(salt)
			mac.update(ByteBuffer.allocate(4).putInt(i).array())
			val t = mac.doFinal()
			System.arraycopy(t, 0, out, (i - 1) * 32, minOf(32, len - (i - 1) * 32))
			i++
		}
		return out
	}

	/** ROMix of one block; returns the mixed block (the given array or a new one). */
	private fun roMix(block: IntArray, v: Array<IntBuffer>, blocksPerChunk: Int, N: Int, r: Int): IntArray {
		val words = block.size
		var x = block
		var y = IntArray(words)
		val t = IntArray(words)
		val s = IntArray(16)
		fun at(j: Int) = v[j / blocksPerChunk].apply { position((j and (blocksPerChunk - 1)) * words) }
		for (i in 0 until N) {
			at(i).put(x)
			blockMix(x, y, r, s)
			x = y.also { y = x }
		}
		for (i in 0 until N) {
			// Integerify: the first word of the last 64-byte block, modulo N.
			at(x[(2 * r - 1) * 16] and (N - 1)).get(t)
			for (k in x.indices) x[k] = x[k] xor t[k]
			blockMix(x, y, r, s)
			x = y.also { y = x }
		}
		return x
	}

	/** BlockMix-Salsa20/8 of b into y: even-numbered outputs first, then odd-numbered ones. */
	private fun blockMix(b: IntArray, y: IntArray, r: Int, s: IntArray) {
		System.arraycopy(b, (2 * r - 1) * 16, s, 0, 16)
		for (i in 0 until 2 * r) {
			for (k in 0 until 16) s[k] = s[k] xor b[i * 16 + k]
			salsa8(s)
			System.arraycopy(s, 0, y, ((i shr 1) + (i and 1) * r) * 16, 16)
		}
	}

	/** Salsa20/8 core, in place. */
	private fun salsa8(s: IntArray) {
		var x0 = s[0]; var x1 = s[1]; var x2 = s[2]; var x3 = s[3]
		var x4 = s[4]; var x5 = s[5]; var x6 = s[6]; var x7 = s[7]
		var x8 = s[8]; var x9 = s[9]; var x10 = s[10]; var x11 = s[11]
		var x12 = s[12]; var x13 = s[13]; var x14 = s[14]; var x15 = s[15]
		repeat(4) {
			x4 = x4 xor (x0 + x12).rotateLeft(7); x8 = x8 xor (x4 + x0).rotateLeft(9)
			x12 = x12 xor (x8 + x4).rotateLeft(13); x0 = x0 xor (x12 + x8).rotateLeft(18)
			x9 = x9 xor (x5 + x1).rotateLeft(7); x13 = x13 xor (x9 + x5).rotateLeft(9)
			x1 = x1 xor (x13 + x9).rotateLeft(13); x5 = x5 xor (x1 + x13).rotateLeft(18)
			x14 = x14 xor (x10 + x6).rotateLeft(7); x2 = x2 xor (x14 + x10).rotateLeft(9)
			x6 = x6 xor (x2 + x14).rotateLeft(13); x10 = x10 xor (x6 + x2).rotateLeft(18)
			x3 = x3 xor (x15 + x11).rotateLeft(7); x7 = x7 xor (x3 + x15).rotateLeft(9)
			x11 = x11 xor (x7 + x3).rotateLeft(13); x15 = x15 xor (x11 + x7).rotateLeft(18)
			x1 = x1 xor (x0 + x3).rotateLeft(7); x2 = x2 xor (x1 + x0).rotateLeft(9)
			x3 = x3 xor (x2 + x1).rotateLeft(13); x0 = x0 xor (x3 + x2).rotateLeft(18)
			x6 = x6 xor (x5 + x4).rotateLeft(7); x7 = x7 xor (x6 + x5).rotateLeft(9)
			x4 = x4 xor (x7 + x6).rotateLeft(13); x5 = x5 xor (x4 + x7).rotateLeft(18)
			x11 = x11 xor (x10 + x9).rotateLeft(7); x8 = x8 xor (x11 + x10).rotateLeft(9)
			x9 = x9 xor (x8 + x11).rotateLeft(13); x10 = x10 xor (x9 + x8).rotateLeft(18)
			x12 = x12 xor (x15 + x14).rotateLeft(7); x13 = x13 xor (x12 + x15).rotateLeft(9)
			x14 = x14 xor (x13 + x12).rotateLeft(13); x15 = x15 xor (x14 + x13).rotateLeft(18)
		}
		s[0] += x0; s[1] += x1; s[2] += x2; s[3] += x3; s[4] += x4; s[5] += x5; s[6] += x6; s[7] += x7
		s[8] += x8; s[9] += x9; s[10] += x10; s[11] += x11; s[12] += x12; s[13] += x13; s[14] += x14; s[15] += x15
	}
}
