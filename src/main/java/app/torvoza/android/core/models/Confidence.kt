package app.torvoza.android.core.models

/**
 * Declared from lowest to highest, so comparisons such as coerceAtMost(LOW) follow this order.
 */
enum class Confidence {
    LOW,
    MEDIUM,
    HIGH,
}
