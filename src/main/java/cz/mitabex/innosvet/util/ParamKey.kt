/*
 * Defines a fixed set of named enum constants, with no values or behavior attached.
 */
package cz.mitabex.innosvet.util

enum class ParamKey {
    EMAIL,
    PASSWORD,
    CONTRACT,
    DATA,
    BILLING,
    CHANGE,
    VALUE,
    TARGET,
    ITEM,
    CONTROL_READING,
    INVOICE_READING,
    DEVICE,
    MULTIPLIER,
    MO,
    PHONE,
    FILTER
}
