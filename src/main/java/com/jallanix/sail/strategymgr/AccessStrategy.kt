package com.jallanix.sail.strategymgr

/**
 * The companion constants are not enforced: regionId and officeId accept any string.
 */
class AccessStrategy(
    val strategyId: String,
    val subscribedUrl: String,
    val regionId: String,
    val officeId: String,
    val descriptionZhcn: String,
    val descriptionZhus: String,
) {
    companion object {
        const val REGION_ID_MAINLND = "mainLand"
        const val REGION_ID_ABROAD = "abroad"
        const val OFFICE_ID_IN = "InOffice"
        const val OFFICE_ID_OUT = "OutOffice"
    }

    /**
     * Stays -1 until it is set. It is the only field that can change after construction.
     */
    var profileId: Long = -1
}
