/*
 * A point of edwards25519 in extended coordinates over BigInteger: decoding and encoding as
 * RFC 8032 lays them out, addition, negation and double-and-add scalar multiplication, plus the
 * little-endian integer helpers the SPAKE2 and adb key code share.
 */
package com.beldaza.phone.shell.adb

import java.math.BigInteger

internal class EdPoint private constructor(
    private val x: BigInteger,
    private val y: BigInteger,
    private val z: BigInteger,
    private val t: BigInteger,
) {
    operator fun plus(o: EdPoint): EdPoint {
        // add-2008-hwcd-3 for a = -1.
        val a = (y - x) * (o.y - o.x) % P
        val b = (y + x) * (o.y + o.x) % P
        val c = t * D2 % P * o.t % P
        val d = z * TWO * o.z % P
        val e = b - a
        val f = d - c
        val g = d + c
        val h = b + a
        return EdPoint(e * f % P, g * h % P, f * g % P, e * h % P)
    }

    operator fun unaryMinus() = EdPoint(P - x, y, z, P - t)

    operator fun times(k: BigInteger): EdPoint {
        var r = IDENTITY
        for (i in k.bitLength() - 1 downTo 0) {
            r += r
            if (k.testBit(i)) r += this
        }
        return r
    }

    /** y little-endian with the sign of x in the top bit. */
    fun encode(): ByteArray {
        val zi = z.modInverse(P)
        val out = toLe((y * zi).mod(P), 32)
        if ((x * zi).mod(P).testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    companion object {
        val P: BigInteger = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)

        /** Order of the prime subgroup. */
        val L: BigInteger = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
        private val TWO = BigInteger.TWO
        private val D = (BigInteger.valueOf(-121665) * BigInteger.valueOf(121666).modInverse(P)).mod(P)
        private val D2 = D * TWO % P
        private val SQRT_M1 = TWO.modPow((P - BigInteger.ONE).shiftRight(2), P)
        private val IDENTITY = EdPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

        val BASE: EdPoint = decode(toLe(BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(P) % P, 32))!!

        /** Null when no point of the curve has this encoding. */
        fun decode(s: ByteArray): EdPoint? {
            if (s.size != 32) return null
            val y = fromLe(s.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }).mod(P)
            val yy = y * y % P
            val u = (yy - BigInteger.ONE).mod(P)
            val v = (D * yy + BigInteger.ONE) % P
            val v3 = v.modPow(BigInteger.valueOf(3), P)
            var x = u * v3 % P * (u * v3 % P * v3 % P * v % P).modPow((P - BigInteger.valueOf(5)).shiftRight(3), P) % P
            val vxx = v * x % P * x % P
            if (vxx != u) {
                if (vxx != (P - u).mod(P)) return null
                x = x * SQRT_M1 % P
            }
            if (x.testBit(0) != (s[31].toInt() and 0x80 != 0)) x = (P - x).mod(P)
            return EdPoint(x, y, BigInteger.ONE, x * y % P)
        }

        /** [n] as exactly [size] little-endian bytes (higher bytes dropped). */
        fun toLe(n: BigInteger, size: Int): ByteArray {
            val be = n.toByteArray()
            return ByteArray(size) { i -> if (i < be.size) be[be.size - 1 - i] else 0 }
        }

        fun fromLe(b: ByteArray): BigInteger = BigInteger(1, b.reversedArray())
    }
}
