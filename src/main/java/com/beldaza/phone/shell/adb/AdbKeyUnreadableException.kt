package com.beldaza.phone.shell.adb

/**
 * A stored adb key exists but cannot be read or used.
 */
class AdbKeyUnreadableException(message: String, cause: Throwable? = null) : Exception(message, cause)
