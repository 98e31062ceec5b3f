/*
 * Direction of a sort: ascending or descending order.
 */
package com.evrinor.memento.common.components

enum class Ordering {
    ASCENDING,
    DESCENDING
}
