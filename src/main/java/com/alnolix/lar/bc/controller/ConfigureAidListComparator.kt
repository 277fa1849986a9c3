/*
 * Sorts strings in reverse natural order, so "B" comes before "A".
 */
package com.alnolix.lar.bc.controller

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
class ConfigureAidListComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as String), (o1 as String))
}
