package com.jallanix.sail.ktx

import io.nekohasekai.libbox.StringBox

/** The text a libbox response carries. */
val StringBox.unwrap: String
    get() = value
