package com.jallanix.sail.ui.diagnosis

/**
 * Manages the state of diagnosis test items.
 */
class DiagnosisStateManager {

    // Section -> (ItemName -> TestResult)
    private val testResults = mutableMapOf<String, MutableMap<String, TestResult>>()

    // Section -> List of DiagnosisItem
    private val testItems = mutableMapOf<String, MutableList<DiagnosisItem>>()

    /**
     * Initialize test items from diagnosis config.
     */
    fun initTestItems(config: DiagnosisConfig) {
        // Both maps are cleared first, so items from a previous config do not survive
        // re-initialisation.
        testResults.clear()
        testItems.clear()

        // Initialize resolvers section
        // ResolverTester reports one result per looked-up host, named "host (resolver)".
        config.resolvers?.forEach { resolver ->
            resolver.hosts?.forEach { host -> addTestItem("resolvers", "$host (${resolver.name})", host) }
        }

        // Initialize hosts section
        config.hosts?.forEach { host ->
            addTestItem("hosts", host.name, host.name)
        }

        // Initialize apis section
        config.apis?.forEach { api ->
            addTestItem("apis", api.name, api.name)
        }
    }

    private fun addTestItem(section: String, name: String, displayName: String) {
        // A repeated name in one section overwrites its result but adds a second DiagnosisItem.
        testResults.getOrPut(section) { mutableMapOf() }[name] =
            TestResult(status = TestStatus.PENDING, resultText = "--")
        testItems.getOrPut(section) { mutableListOf() }.add(
            DiagnosisItem(section, name, displayName)
        )
    }

    /**
     * Update status of a test item.
     */
    fun updateItemStatus(
        section: String,
        name: String,
        status: TestStatus,
        resultText: String,
        errorCode: String? = null,
        payload: String? = null
    ) {
        // Unknown sections or names are still stored. They appear in results but not in testItems,
        // so getAllSections does not list them.
        testResults.getOrPut(section) { mutableMapOf() }[name] = TestResult(
            status = status,
            resultText = resultText,
            errorCode = errorCode,
            payload = payload
        )
    }

    /**
     * Get current status of an item.
     */
    fun getItemStatus(section: String, name: String): TestResult? {
        return testResults[section]?.get(name)
    }

    /**
     * Get all test results.
     */
    fun getAllResults(): Map<String, Map<String, TestResult>> {
        // Only the outer map is copied; the inner maps are the live ones.
        return testResults.toMap()
    }

    /**
     * Get items for a specific section.
     */
    fun getSectionItems(section: String): List<DiagnosisItem> {
        return testItems[section]?.toList() ?: emptyList()
    }

    /**
     * Get all section names.
     */
    fun getAllSections(): List<String> {
        return testItems.keys.toList()
    }

    /**
     * Reset all statuses to pending.
     */
    fun reset() {
        // Only names already present in results are reset. Replacing the value for an existing key
        // does not change the map's structure, so iterating over the keys stays valid.
        testResults.keys.forEach { section ->
            testResults[section]?.keys?.forEach { name ->
                testResults[section]?.set(name, TestResult(status = TestStatus.PENDING, resultText = "--"))
            }
        }
    }
}
