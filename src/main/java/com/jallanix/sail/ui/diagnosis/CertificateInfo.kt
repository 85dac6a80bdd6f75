/*
 * Plain value holder for one certificate's identity, validity window and fingerprint.
 */
package com.jallanix.sail.ui.diagnosis

data class CertificateInfo(
    val commonName: String,
    val issuer: String,
    val validFrom: Long,
    val validTo: Long,
    val isValid: Boolean,
    val fingerprint: String,
    val serialNumber: String
)
