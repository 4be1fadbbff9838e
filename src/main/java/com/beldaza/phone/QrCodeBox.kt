/*
 * Draws a QR code for the text on a white square with a four-module quiet zone. A text that is too
 * long for QrCodeEncoder leaves the square empty instead of failing the screen.
 */
package com.beldaza.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun QrCodeBox(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) { runCatching { QrCodeEncoder.encode(text) }.getOrNull() }
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Color.White)) {
        if (matrix != null) {
            Canvas(Modifier.fillMaxSize()) {
                val cell = size.minDimension / (matrix.size + 8)
                for (row in 0 until matrix.size) {
                    for (col in 0 until matrix.size) {
                        if (matrix[row, col]) {
                            drawRect(Color.Black, Offset((col + 4) * cell, (row + 4) * cell), Size(cell, cell))
                        }
                    }
                }
            }
        }
    }
}
