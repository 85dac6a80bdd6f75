package com.jallanix.sail.strategymgr

/**
 * The companion constants are not enforced: regionId and officeId accept any string.
 */
class AccessStrategy(strategyId: String, url: String, regionId: String, officeId: String, descriptionZhcn: String, descriptionZhus: String) {
    companion object {
        const val REGION_ID_MAINLND = "mainLand"
        const val REGION_ID_ABROAD = "abroad"
        const val OFFICE_ID_IN = "InOffice"
        const val OFFICE_ID_OUT = "OutOffice"
    }

    /**
     * Stays -1 until setProfileId is called. It is the only field that can change after
     * construction.
     */
    private var mProfileId: Long = -1
    private val mStrategyId = strategyId
    private val mSubscribedUrl = url
    private val mRegionId = regionId
    private val mOfficeId = officeId
    private val mDescriptionZhcn = descriptionZhcn
    private val mDescriptionZhus = descriptionZhus

    public fun getStrategyId(): String {
        return this.mStrategyId
    }

    public fun getSubscirbedUrl(): String {
        return this.mSubscribedUrl
    }

    public fun getRegionId(): String {
        return this.mRegionId
    }

    public fun getOfficeId(): String {
        return this.mOfficeId
    }

    public fun getProfileId(): Long {
        return this.mProfileId
    }

    public fun setProfileId(id: Long) {
        this.mProfileId = id
    }

    public fun getDescriptionZhcn(): String {
        return this.mDescriptionZhcn
    }

    public fun getDescriptionZhus(): String {
        return this.mDescriptionZhus
    }
}
