/*
 * Checks QrCodeEncoder by rendering each QrMatrix to pixels and decoding it with ZXing's
 * QRCodeReader. The cases are a short code that must fit version 1, a long text that needs version
 * 7 or more, and a non-ASCII text. A separate test pins the largest input the encoder accepts.
 */
package com.beldaza.phone

import com.google.zxing.BinaryBitmap
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.RGBLuminanceSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QrCodeEncoderTest {
    /** Draws the matrix at 4 px a module with a quiet zone and reads it back with a real decoder. */
    private fun decode(matrix: QrMatrix): String {
        val scale = 4
        // A 4-module quiet zone on each side adds 8 modules. A version 1 symbol of 21 modules
        // becomes 29 × 4 = 116 pixels a side.
        val side = (matrix.size + 8) * scale
        // Each pixel maps to a module by integer division, less 4 for the quiet zone. Indices that
        // fall below 0 or at size and above stay white.
        val pixels = IntArray(side * side) { i ->
            val row = i / side / scale - 4
            val col = i % side / scale - 4
            val dark = row in 0 until matrix.size && col in 0 until matrix.size && matrix[row, col]
            if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        return QRCodeReader().decode(bitmap).text
    }

    @Test
    fun encodedSymbolsDecodeAcrossVersions() {
        val short = "482915"
        assertEquals(1 to 21, QrCodeEncoder.encode(short).let { it.version to it.size })
        assertEquals(short, decode(QrCodeEncoder.encode(short)))
        val url = "https://app.pet-relay.example/pair?code=482915&t=" + "x".repeat(140)
        val big = QrCodeEncoder.encode(url)
        assert(big.version >= 7) { "version ${big.version}" }
        assertEquals(url, decode(big))
        assertEquals("配对码 482 915", decode(QrCodeEncoder.encode("配对码 482 915")))
    }

    @Test
    fun textPastVersionTenIsRefused() {
        // 213 characters must still encode and 214 must throw IllegalArgumentException, which pins
        // the exact capacity edge.
        QrCodeEncoder.encode("a".repeat(213))
        assertThrows(IllegalArgumentException::class.java) { QrCodeEncoder.encode("a".repeat(214)) }
    }
}
