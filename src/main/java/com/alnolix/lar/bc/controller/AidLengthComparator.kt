/*
 * Sorts AID records by descending AID length, e.g. 7 before 5; null lengths sort last.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID

import java.util.Comparator

@Suppress("UNCHECKED_CAST")
class AidLengthComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o2 as AID).AID?.length, (o1 as AID).AID?.length)
}
