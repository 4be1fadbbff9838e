/*
 * Orders pairs by their string, ignoring case via ROOT-locale lowercasing so the order does not
 * depend on device locale; "apple" precedes "Banana".
 */
package com.beldaza.phone.shell

import java.util.Locale

class ShellVirtualDisplayListAppsComparator : Comparator<Pair<Any, String>> {
    override fun compare(a: Pair<Any, String>, b: Pair<Any, String>): Int =
        compareValues(a.second.lowercase(Locale.ROOT), b.second.lowercase(Locale.ROOT))
}
