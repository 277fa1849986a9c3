/*
 * Text view over BodyData: string decodes returnBytes, which flips the buffer, and putString
 * appends encoded text.
 */
package com.alnolix.lar.larlib.format.body

import com.alnolix.lar.larlib.BytesUtil

abstract class DataString(capacity: Int) : BodyData(capacity) {

    val string: String get() = BytesUtil.fromBytes(returnBytes())

    open fun putString(value: String): DataString = apply { putBytes(BytesUtil.toBytes(value)) }
}
