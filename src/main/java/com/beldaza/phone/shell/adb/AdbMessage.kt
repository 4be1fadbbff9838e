/*
 * Models one adb packet and converts it to and from its 24-byte little-endian header plus payload.
 * encode fills the header with the payload's length, its checksum and the inverted command as
 * magic. read parses a header, checks the magic and the length, reads the payload and can also
 * check its sum. The companion holds the command and AUTH constants and shows commands as
 * four-letter names in toString.
 */
package com.beldaza.phone.shell.adb

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An adb protocol packet.
 *
 * Every packet is a 24-byte little-endian header followed by `data_length` bytes of payload:
 * ```
 *   u32 command      magic word, e.g. A_CNXN
 *   u32 arg0         meaning depends on the command
 *   u32 arg1         meaning depends on the command
 *   u32 data_length
 *   u32 data_check   sum of the payload's bytes
 *   u32 magic        command ^ 0xffffffff
 * ```
 */
class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val data: ByteArray = EMPTY,
) {
    fun encode(): ByteArray {
        // The buffer is sized to exactly header plus payload, so array() returns the whole packet
        // with the payload starting at offset 24.
        val buffer = ByteBuffer.allocate(HEADER_SIZE + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(command)
            .putInt(arg0)
            .putInt(arg1)
            .putInt(data.size)
            .putInt(checksum(data))
            .putInt(command.inv())
        buffer.put(data)
        return buffer.array()
    }

    override fun toString(): String = "${name(command)}($arg0, $arg1, ${data.size} bytes)"

    companion object {
        const val HEADER_SIZE = 24

        // Magic words, little-endian ASCII: 'C','N','X','N', 'A','U','T','H', ...
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val STLS = 0x534c5453

        // AUTH subtypes in `arg0`.
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3

        const val VERSION = 0x01000001

        const val VERSION_SKIP_CHECKSUM = 0x01000001

        const val STLS_VERSION = 0x01000000

        const val MAX_PAYLOAD = 0x100000

        private val EMPTY = ByteArray(0)

        /**
         * Bytes are summed as unsigned values, so the bytes 0xff and 0x01 give 256, not 0; an
         * empty payload gives 0.
         */
        fun checksum(data: ByteArray): Int = data.sumOf { it.toInt() and 0xff }

        fun name(command: Int): String {
            // Byte 0 is the lowest byte of command, which matches the wire order; if any of the
            // four bytes is not an uppercase ASCII letter, as for command 1, the result is
            // "0x00000001".
            val bytes = ByteArray(4) { (command ushr (8 * it)).toByte() }
            val text = String(bytes, Charsets.US_ASCII)
            return text.takeIf { it.all { c -> c in 'A'..'Z' } } ?: "0x%08x".format(command)
        }

        /**
         * Reads one packet, or `null` at end of stream.
         */
        @Throws(IOException::class)
        fun read(input: DataInputStream, maxData: Int = MAX_PAYLOAD, verifyChecksum: Boolean = false): AdbMessage? {
            val header = ByteArray(HEADER_SIZE)
            // A stream that ends during the header, even partway through, counts as end of stream;
            // an EOF while reading the payload is not caught here and propagates.
            try {
                input.readFully(header)
            } catch (_: EOFException) {
                return null
            }
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = buffer.int
            val arg0 = buffer.int
            val arg1 = buffer.int
            val length = buffer.int
            val check = buffer.int
            val magic = buffer.int

            if (magic != command.inv()) throw IOException("bad adb packet magic for ${name(command)}")
            // The length is checked before the payload array is allocated, so a corrupt header
            // cannot request more than maxData bytes; a data_length above 0x7fffffff reads as
            // negative and is refused.
            if (length < 0 || length > maxData) throw IOException("adb packet too large: $length")

            val data = if (length == 0) EMPTY else ByteArray(length).also { input.readFully(it) }
            // data_check is compared only when verifyChecksum is set; otherwise it is read and
            // ignored.
            if (verifyChecksum && checksum(data) != check) throw IOException("bad adb packet checksum")
            return AdbMessage(command, arg0, arg1, data)
        }
    }
}
