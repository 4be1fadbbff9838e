/*
 * Sorts Int-keyed triples in descending order: compareValues(b, a) swaps its arguments, so key 5
 * precedes key 2.
 */
package com.beldaza.phone.shell

/** Orders triples by their first value, highest first. */
class LauncherPriorityComparator :
    Comparator<Triple<Int, Any, Any>> {
    override fun compare(a: Triple<Int, Any, Any>, b: Triple<Int, Any, Any>): Int =
        compareValues(b.first, a.first)
}
