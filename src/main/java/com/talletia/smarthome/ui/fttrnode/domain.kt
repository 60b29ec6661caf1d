/*
 * Pairs a version string, defaulting to V0, with an optional list of SectionListData entries.
 */
package com.talletia.smarthome.ui.fttrnode

class domain {
    var version: String = "V0"
    var domainInfo: List<SectionListData>? = null
}
