/*
 * Mutable, nullable fields for a response's id, jsonrpc, result and status, each null until set.
 */
package com.talletia.smarthome.ui.fttrnode

class ServerInfoResponse {
    var id: Int? = null
    var jsonrpc: String? = null
    var result: serverInfo?= null
    var status:String? = null
}
