/*
 * Holds one nullable domain result behind a plain getter and setter.
 */
package com.talletia.smarthome.ui.fttrnode

class DomainResponse {
    private var result: domain? = null
    fun getResult(): domain? {
        return result
    }

    fun setResult(result: domain?) {
        this.result = result
    }
}
