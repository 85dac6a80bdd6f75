/*
 * Holds one outbound group for the dashboard, copied from a libbox OutboundGroup together with its
 * items mapped to GroupItem.
 */
package com.jallanix.sail.ui.dashboard

import io.nekohasekai.libbox.OutboundGroup

data class Group(
    val tag: String,
    val type: String,
    val selectable: Boolean,
    var selected: String,
    var isExpand: Boolean,
    var items: List<GroupItem>
) {

    constructor(item: OutboundGroup) : this(
        item.tag,
        item.type,
        item.selectable,
        item.selected,
        item.isExpand,
        item.items.toList().map { GroupItem(it) }
    )

}
