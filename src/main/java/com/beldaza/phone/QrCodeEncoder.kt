/*
 * Turns a text string into a QR code symbol. The UTF-8 bytes pick the smallest version from 1 to
 * 10 that fits in byte mode, are framed into data codewords, split into blocks with Reed-Solomon
 * error correction and interleaved. encode then draws the function patterns into a row-major
 * module grid and marks them in a parallel reserved array. It zigzags the codeword bits into every
 * unreserved module, then tries all eight masks, scoring each with penaltyScore after writing its
 * format bits. The reserved array is the shared state that keeps data, masking and format writing
 * off the fixed patterns, so every pattern must be drawn before data placement begins.
 */
package com.beldaza.phone

import kotlin.math.abs
import kotlin.math.min

object QrCodeEncoder {
    /**
     * Modules hold 1 for dark and 0 for light at index row * size + col, and the result converts
     * the chosen grid to booleans. Size grows by four modules per version, so version 1 is 21 by
     * 21 and version 10 is 57 by 57.
     */
    fun encode(text: String): QrMatrix {
        val payload = text.toByteArray(Charsets.UTF_8)
        val spec = pickVersion(payload.size)
        val size = 17 + (spec.version * 4)
        val codewords = interleaveBlocks(encodeDataCodewords(payload, spec), spec)
        val modules = IntArray(size * size)
        val reserved = BooleanArray(size * size)

        // Writes a function module and marks it as unavailable for data.
        fun setFunction(row: Int, col: Int, dark: Boolean) {
            // Coordinates off the grid are dropped silently, which lets drawFinder paint its
            // separator ring at -1 and at size for finders that touch the edge.
            if (row !in 0 until size || col !in 0 until size) return
            val index = row * size + col
            modules[index] = if (dark) 1 else 0
            reserved[index] = true
        }

        // Finder pattern plus its one-module light separator.
        fun drawFinder(row: Int, col: Int) {
            // The loop covers a 9 by 9 square from -1 to 7, so the outer ring is the light
            // separator. Inside it, the 7 by 7 border and the 3 by 3 centre are dark and the ring
            // between them is light.
            for (r in -1..7) {
                for (c in -1..7) {
                    val inside = c in 0..6 && r in 0..6
                    val dark = inside && (c == 0 || c == 6 || r == 0 || r == 6 || (c in 2..4 && r in 2..4))
                    setFunction(row + r, col + c, dark)
                }
            }
        }

        // Finders sit at the top-left, top-right and bottom-left corners. Drawing them first
        // reserves row 6 and column 6 up to the separators, so the timing loop below only fills
        // the stretch between them.
        drawFinder(0, 0)
        drawFinder(0, size - 7)
        drawFinder(size - 7, 0)

        // Timing patterns.
        for (index in 0 until size) {
            // Index parity decides the colour, so the timing line starts and ends dark next to the
            // separators; on version 1 it covers positions 8 to 12.
            if (!reserved[(6 * size) + index]) {
                setFunction(6, index, index % 2 == 0)
            }
            if (!reserved[(index * size) + 6]) {
                setFunction(index, 6, index % 2 == 0)
            }
        }

        // Alignment patterns, skipping the ones that would overlap a finder.
        for (row in spec.alignment) {
            for (col in spec.alignment) {
                // The three excluded corners are exactly where a centre would land inside a finder
                // area. For example, on version 2 (size 25) the pairs (6, 6), (6, 18) and (18, 6)
                // are skipped and only (18, 18) is drawn.
                if ((row <= 8 && col <= 8) || (row <= 8 && col >= size - 8) || (row >= size - 8 && col <= 8)) {
                    continue
                }
                for (r in -2..2) {
                    for (c in -2..2) {
                        // Chebyshev distance 0 or 2 is dark and 1 is light, giving a dark centre,
                        // a light ring and a dark border. Since every centre coordinate is even, a
                        // pattern on row or column 6 matches the timing colours it overwrites.
                        val dark = maxOf(abs(c), abs(r)) != 1
                        setFunction(row + r, col + c, dark)
                    }
                }
            }
        }

        // Reserve the format information areas and set the dark module.
        for (index in 0..8) {
            // Column 6 and row 6 are skipped because they already hold the timing modules; the
            // other eight cells on each arm hold one copy of the format bits.
            if (index != 6) {
                setFunction(8, index, false)
                setFunction(index, 8, false)
            }
        }
        // Eight cells along row 8 at the right and along column 8 at the bottom hold the second
        // format copy. The top cell of the bottom run is then overwritten by the fixed dark module
        // at (size - 8, 8), which placeFormatBits never touches.
        for (index in 0..7) {
            setFunction(8, size - 1 - index, false)
            setFunction(size - 1 - index, 8, false)
        }
        setFunction(size - 8, 8, true)

        // Versions 7 to 10 also carry an 18-bit version word in a 6 by 3 block beside the
        // top-right finder, plus its transpose beside the bottom-left one. For bit index, index /
        // 3 chooses the row and index % 3 chooses the column.
        if (spec.version >= 7) {
            val versionWord = versionBits(spec.version)
            for (index in 0 until 18) {
                val dark = ((versionWord ushr index) and 1) != 0
                val row = index / 3
                val col = size - 11 + (index % 3)
                setFunction(row, col, dark)
                setFunction(col, row, dark)
            }
        }

        // Place data bits in the zigzag order over two-column strips, right to left.
        val totalBits = codewords.size * 8
        var bitIndex = 0
        var right = size - 1
        var upward = true
        // Each pass fills columns right and right - 1, walking all rows upward and then downward
        // on the next pass. When right reaches 6 it drops to 5, so later strips cover columns 5-4,
        // 3-2 and 1-0 and the vertical timing column is never part of a strip.
        while (right >= 1) {
            if (right == 6) {
                right--
            }
            for (offset in 0 until size) {
                val row = if (upward) size - 1 - offset else offset
                for (dx in 0..1) {
                    val col = right - dx
                    val index = row * size + col
                    // Reserved modules are passed over without consuming a bit, so bitIndex counts
                    // only data cells.
                    if (reserved[index]) continue
                    // Bits are read most significant first within each codeword, and cells left
                    // over after the last codeword bit are written light before masking.
                    val dark = if (bitIndex < totalBits) {
                        val byte = codewords[bitIndex ushr 3]
                        val shift = 7 - (bitIndex and 7)
                        ((byte ushr shift) and 1) != 0
                    } else {
                        false
                    }
                    modules[index] = if (dark) 1 else 0
                    bitIndex++
                }
            }
            upward = !upward
            right -= 2
        }

        // Try every mask and keep the one with the lowest penalty.
        var bestModules: IntArray? = null
        var bestPenalty = Int.MAX_VALUE
        // Masking flips only unreserved modules, so function patterns stay intact. Format bits go
        // in after the flip because they encode the mask itself and are not masked. A strictly
        // lower penalty is required, so on a tie the lower mask number wins.
        for (mask in 0 until 8) {
            val candidate = modules.clone()
            for (row in 0 until size) {
                for (col in 0 until size) {
                    val index = row * size + col
                    if (reserved[index]) continue
                    if (maskMatches(mask, row, col)) {
                        candidate[index] = candidate[index] xor 1
                    }
                }
            }
            placeFormatBits(candidate, size, mask)
            val penalty = penaltyScore(candidate, size)
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                bestModules = candidate
            }
        }

        return QrMatrix(
            version = spec.version,
            size = size,
            modules = BooleanArray(modules.size) { index ->
                (bestModules ?: modules)[index] != 0
            },
        )
    }

    /**
     * Returns the first version whose capacity holds the 4-bit mode indicator, the character count
     * and the payload. For example, version 1 has 16 data codewords, or 128 bits; minus 12 header
     * bits that leaves 116, so at most 14 bytes. Longer payloads move up a version, and anything
     * beyond version 10 throws.
     */
    private fun pickVersion(byteCount: Int): VersionSpec =
        versionSpecs.firstOrNull { spec ->
            val countBits = if (spec.version < 10) 8 else 16
            val dataBits = spec.totalDataCodewords * 8
            val overhead = 4 + countBits
            byteCount <= ((dataBits - overhead) / 8)
        } ?: throw IllegalArgumentException("QR payload length $byteCount exceeds Version 10 capacity")

    /**
     * Builds the data codeword stream: header, payload bytes, up to four zero terminator bits,
     * zeros to the next byte boundary, then alternating 0xEC and 0x11 pad codewords. A 14-byte
     * payload on version 1 takes 124 bits for header and bytes; the terminator adds 4 to reach
     * exactly 128, so no pad codewords are needed.
     */
    private fun encodeDataCodewords(bytes: ByteArray, spec: VersionSpec): IntArray {
        val bits = ArrayList<Int>(spec.totalDataCodewords * 8)

        fun push(value: Int, count: Int) {
            for (shift in count - 1 downTo 0) {
                bits.add((value ushr shift) and 1)
            }
        }

        // Byte mode indicator, character count, then the payload.
        push(0b0100, 4)
        push(bytes.size, if (spec.version < 10) 8 else 16)
        // Masking with 0xFF undoes the sign of Kotlin's signed bytes, so each byte is pushed as a
        // value from 0 to 255.
        bytes.forEach { push(it.toInt() and 0xFF, 8) }

        val maxBits = spec.totalDataCodewords * 8
        // The terminator is shortened when fewer than four bits remain, and the capacity check in
        // pickVersion keeps this count from going negative.
        repeat(min(4, maxBits - bits.size)) { bits.add(0) }
        while (bits.size % 8 != 0) {
            bits.add(0)
        }

        val data = IntArray(spec.totalDataCodewords)
        var index = 0
        for (offset in 0 until bits.size step 8) {
            var value = 0
            for (bit in 0..7) {
                value = (value shl 1) or bits[offset + bit]
            }
            data[index++] = value
        }
        // Alternating pad codewords.
        var padFlip = false
        while (index < data.size) {
            data[index++] = if (padFlip) 0x11 else 0xEC
            padFlip = !padFlip
        }
        return data
    }

    /**
     * Splits the data codewords into blocks in the order given by spec.blocks, each (count, size)
     * pair adding count blocks of size codewords, and computes each block's Reed-Solomon
     * remainder. The output takes the first codeword of every block, then the second, and so on,
     * skipping blocks that have run out, followed by the ECC codewords in the same column order.
     * On version 8, position 38 comes only from the two 39-codeword blocks, and the result holds
     * 154 + 4 * 22 = 242 codewords.
     */
    private fun interleaveBlocks(dataCodewords: IntArray, spec: VersionSpec): IntArray {
        val dataBlocks = ArrayList<IntArray>()
        val eccBlocks = ArrayList<IntArray>()
        var offset = 0
        var maxDataLength = 0
        spec.blocks.forEach { (count, size) ->
            maxDataLength = maxOf(maxDataLength, size)
            repeat(count) {
                val data = dataCodewords.copyOfRange(offset, offset + size)
                offset += size
                dataBlocks.add(data)
                eccBlocks.add(reedSolomonRemainder(data, spec.eccPerBlock))
            }
        }

        val result = IntArray(dataCodewords.size + (dataBlocks.size * spec.eccPerBlock))
        var index = 0
        for (position in 0 until maxDataLength) {
            dataBlocks.forEach { block ->
                if (position < block.size) {
                    result[index++] = block[position]
                }
            }
        }
        for (position in 0 until spec.eccPerBlock) {
            eccBlocks.forEach { block -> result[index++] = block[position] }
        }
        return result
    }

    /**
     * Computes the remainder of the data polynomial times x^eccLength divided by the generator,
     * using a shift register. Each data byte XORed with the leading register coefficient gives the
     * factor. The register then shifts left by one, and the generator coefficients after the
     * leading 1, scaled by the factor, are folded in. A zero factor leaves the shifted register
     * unchanged.
     */
    private fun reedSolomonRemainder(data: IntArray, eccLength: Int): IntArray {
        val generator = reedSolomonGenerator(eccLength)
        val result = IntArray(eccLength)
        data.forEach { byte ->
            val factor = byte xor result[0]
            for (index in 0 until eccLength - 1) {
                result[index] = result[index + 1]
            }
            result[eccLength - 1] = 0
            if (factor != 0) {
                for (index in 0 until eccLength) {
                    result[index] = result[index] xor gfMultiply(generator[index + 1], factor)
                }
            }
        }
        return result
    }

    /**
     * Multiplies out (x - α^i) for i from 0 to degree - 1 with α = 2, keeping coefficients from
     * the highest power down. Index 0 is therefore always 1 and the array has degree + 1 entries;
     * subtraction is XOR in this field.
     */
    private fun reedSolomonGenerator(degree: Int): IntArray {
        var result = intArrayOf(1)
        var root = 1
        repeat(degree) {
            val next = IntArray(result.size + 1)
            result.forEachIndexed { index, coefficient ->
                next[index] = next[index] xor coefficient
                next[index + 1] = next[index + 1] xor gfMultiply(coefficient, root)
            }
            result = next
            root = gfMultiply(root, 0x02)
        }
        return result
    }

    // Multiplication in GF(256) with the reduction polynomial 0x11D.
    private fun gfMultiply(left: Int, right: Int): Int {
        // Uses shift-and-add: for each set bit of right, the current left is added, and left is
        // doubled with any overflow reduced by XOR with 0x1D, the low byte of 0x11D. For example,
        // 0x80 times 0x02: the first round adds nothing and doubles 0x80 to 0x1D, and the second
        // round adds it, giving 0x1D.
        var leftValue = left and 0xFF
        var rightValue = right and 0xFF
        var result = 0
        repeat(8) {
            if ((rightValue and 0x01) != 0) {
                result = result xor leftValue
            }
            val carry = (leftValue and 0x80) != 0
            leftValue = (leftValue shl 1) and 0xFF
            if (carry) {
                leftValue = leftValue xor 0x1D
            }
            rightValue = rightValue ushr 1
        }
        return result
    }

    /**
     * Returns true where the numbered mask flips a module; any mask number above 6 falls to the
     * last formula.
     */
    private fun maskMatches(mask: Int, row: Int, col: Int): Boolean =
        when (mask) {
            0 -> (row + col) % 2 == 0
            1 -> row % 2 == 0
            2 -> col % 3 == 0
            3 -> (row + col) % 3 == 0
            4 -> ((row / 2) + (col / 3)) % 2 == 0
            5 -> ((row * col) % 2) + ((row * col) % 3) == 0
            6 -> ((((row * col) % 2) + ((row * col) % 3)) % 2) == 0
            else -> ((((row + col) % 2) + ((row * col) % 3)) % 2) == 0
        }

    /**
     * Writes the 15-bit format word twice. The first copy runs from bit 14 down to bit 0 along row
     * 8 and then up column 8, stepping over (8, 6) and (6, 8) on the timing lines. The second copy
     * puts bits 14 to 8 up column 8 from the bottom row, and bits 7 to 0 along row 8 toward the
     * right edge.
     */
    private fun placeFormatBits(modules: IntArray, size: Int, mask: Int) {
        val format = formatBitsForMask(mask)
        fun bit(index: Int): Int = (format ushr index) and 1

        // First copy around the top-left finder.
        val firstCopyCells = listOf(
            8 to 0,
            8 to 1,
            8 to 2,
            8 to 3,
            8 to 4,
            8 to 5,
            8 to 7,
            8 to 8,
            7 to 8,
            5 to 8,
            4 to 8,
            3 to 8,
            2 to 8,
            1 to 8,
            0 to 8,
        )
        for (index in firstCopyCells.indices) {
            val (row, col) = firstCopyCells[index]
            modules[row * size + col] = bit(14 - index)
        }

        // Second copy split between the bottom-left and top-right finders.
        for (index in 0 until 7) {
            val row = size - 1 - index
            modules[row * size + 8] = bit(14 - index)
        }
        for (index in 0 until 8) {
            val col = size - 8 + index
            modules[(8 * size) + col] = bit(7 - index)
        }
    }

    // BCH(15,5) code of the mask pattern, XOR-ed with the format mask.
    private fun formatBitsForMask(mask: Int): Int {
        // Only the three mask bits enter the five-bit data field, so the two
        // error-correction-level bits above them are zero. The loop divides by the generator and
        // leaves a ten-bit remainder in the low bits. For mask 0, both data and remainder are
        // zero, so the result is just 0x5412.
        val data = mask and 7
        var bits = data shl 10
        val generator = 0x537
        for (bit in 14 downTo 10) {
            if (((bits ushr bit) and 1) != 0) {
                bits = bits xor (generator shl (bit - 10))
            }
        }
        return ((data shl 10) or bits) xor 0x5412
    }

    // BCH(18,6) code of the version number.
    private fun versionBits(version: Int): Int {
        // Uses the same long division as formatBitsForMask, but with six data bits, a twelve-bit
        // remainder and no final XOR. The result fits in 18 bits, which encode reads starting from
        // bit 0.
        var bits = version shl 12
        val generator = 0x1F25
        for (bit in 17 downTo 12) {
            if (((bits ushr bit) and 1) != 0) {
                bits = bits xor (generator shl (bit - 12))
            }
        }
        return (version shl 12) or bits
    }

    /**
     * Adds four penalties, lower being better. Each row or column run of five or more equal
     * modules scores 3 plus the excess over five, so a run of 7 scores 5. Every 2 by 2 same-colour
     * square scores 3, with overlapping squares counted separately. Each 11-module finder-like
     * window scores 40, and the dark ratio adds 10 for each full 5 percent away from half.
     */
    private fun penaltyScore(modules: IntArray, size: Int): Int {
        fun moduleAt(row: Int, col: Int): Int = modules[(row * size) + col]

        var score = 0
        // Runs of five or more equal modules in rows.
        for (row in 0 until size) {
            var current = moduleAt(row, 0)
            var run = 1
            for (col in 1 until size) {
                val next = moduleAt(row, col)
                if (next == current) {
                    run++
                } else {
                    if (run >= 5) {
                        score += 3 + (run - 5)
                    }
                    current = next
                    run = 1
                }
            }
            // The run still open at the end of a row is scored here, because the loop only scores
            // a run when the colour changes.
            if (run >= 5) {
                score += 3 + (run - 5)
            }
        }

        // Runs of five or more equal modules in columns.
        for (col in 0 until size) {
            var current = moduleAt(0, col)
            var run = 1
            for (row in 1 until size) {
                val next = moduleAt(row, col)
                if (next == current) {
                    run++
                } else {
                    if (run >= 5) {
                        score += 3 + (run - 5)
                    }
                    current = next
                    run = 1
                }
            }
            if (run >= 5) {
                score += 3 + (run - 5)
            }
        }

        // 2x2 blocks of the same color.
        for (row in 0 until size - 1) {
            for (col in 0 until size - 1) {
                val value = moduleAt(row, col)
                if (value == moduleAt(row, col + 1) &&
                    value == moduleAt(row + 1, col) &&
                    value == moduleAt(row + 1, col + 1)
                ) {
                    score += 3
                }
            }
        }

        // Finder-like sequences in rows and columns.
        val pattern = intArrayOf(1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0)
        val reversedPattern = intArrayOf(0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1)
        // Compares one window against sequence and against the mirrored order in reversedPattern
        // together, returning false as soon as both have failed. repeat is inline, so that return
        // leaves matchesPattern.
        fun matchesPattern(sequence: IntArray, start: Int, read: (Int) -> Int): Boolean {
            var matchesDirect = true
            var matchesReversed = true
            repeat(sequence.size) { offset ->
                val value = read(start + offset)
                if (value != sequence[offset]) matchesDirect = false
                if (value != reversedPattern[offset]) matchesReversed = false
                if (!matchesDirect && !matchesReversed) return false
            }
            return true
        }

        for (row in 0 until size) {
            // Windows start at every column from 0 to size - 11, so a version 1 row of 21 modules
            // has 11 windows.
            for (start in 0..(size - pattern.size)) {
                if (matchesPattern(pattern, start) { col -> moduleAt(row, col) }) score += 40
            }
        }
        for (col in 0 until size) {
            for (start in 0..(size - pattern.size)) {
                if (matchesPattern(pattern, start) { row -> moduleAt(row, col) }) score += 40
            }
        }

        // Deviation of the dark-module ratio from 50%.
        val darkModules = modules.count { it != 0 }
        val total = size * size
        // The expression equals the distance of the dark percentage from 50, divided by 5 and
        // truncated. On a 21 by 21 grid with 250 dark modules, |5000 - 4410| / 441 is 1, which
        // adds 10.
        score += (abs((darkModules * 20) - (total * 10)) / total) * 10
        return score
    }

    /**
     * blocks lists (block count, data codewords per block) pairs whose totals add up to
     * totalDataCodewords. alignment lists the centre coordinates used for both rows and columns,
     * and is empty for version 1.
     */
    private data class VersionSpec(
        val version: Int,
        val totalDataCodewords: Int,
        val eccPerBlock: Int,
        val blocks: List<Pair<Int, Int>>,
        val alignment: IntArray,
    )

    /**
     * The list is ordered by version, which pickVersion relies on to return the smallest version
     * that fits.
     */
    private val versionSpecs = listOf(
        VersionSpec(1, 16, 10, listOf(1 to 16), intArrayOf()),
        VersionSpec(2, 28, 16, listOf(1 to 28), intArrayOf(6, 18)),
        VersionSpec(3, 44, 26, listOf(1 to 44), intArrayOf(6, 22)),
        VersionSpec(4, 64, 18, listOf(2 to 32), intArrayOf(6, 26)),
        VersionSpec(5, 86, 24, listOf(2 to 43), intArrayOf(6, 30)),
        VersionSpec(6, 108, 16, listOf(4 to 27), intArrayOf(6, 34)),
        VersionSpec(7, 124, 18, listOf(4 to 31), intArrayOf(6, 22, 38)),
        VersionSpec(8, 154, 22, listOf(2 to 38, 2 to 39), intArrayOf(6, 24, 42)),
        VersionSpec(9, 182, 22, listOf(3 to 36, 2 to 37), intArrayOf(6, 26, 46)),
        VersionSpec(10, 216, 26, listOf(4 to 43, 1 to 44), intArrayOf(6, 28, 50)),
    )
}
