/*
 * A finished QR symbol: its version, its side in modules, and the dark modules in row-major order.
 */
package com.beldaza.phone

class QrMatrix(val version: Int, val size: Int, val modules: BooleanArray) {
    operator fun get(row: Int, col: Int): Boolean = modules[row * size + col]
}
