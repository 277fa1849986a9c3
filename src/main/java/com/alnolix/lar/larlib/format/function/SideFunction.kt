package com.alnolix.lar.larlib.format.function

/**
 * Where a format function acts on a field: before its body, on the body, or after it.
 */
enum class SideFunction {
    /**
     * Ordinals 0, 1, 2 follow the before, on, after order.
     */
    PREFIX,
    BODY,
    SUFFIX
}
