/*
 * Abstracts storage of a single port number that save writes and load reads back.
 */
package com.beldaza.phone.shell.adb

/**
 * Stores a remembered port; [load] returns null when none is stored.
 */
interface PortCache {
    fun save(port: Int)
    fun load(): Int?
}
