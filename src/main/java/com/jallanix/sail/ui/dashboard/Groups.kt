/*
 * Drains a libbox item iterator into a list in iteration order, leaving the iterator exhausted.
 */
package com.jallanix.sail.ui.dashboard

import io.nekohasekai.libbox.OutboundGroupItem
import io.nekohasekai.libbox.OutboundGroupItemIterator

fun OutboundGroupItemIterator.toList(): List<OutboundGroupItem> {
    val list = mutableListOf<OutboundGroupItem>()
    while (hasNext()) {
        list.add(next())
    }
    return list
}
