/*
 * Mutable holder for one log record: level, tag, source location, process and thread ids, and
 * text.
 */
package cn.com.talletia.framework.data.logger

class RealLog(
    var level: Int,
    var tag: String,
    var fileName: String,
    var functionName: String,
    var line: Int,
    var pid: Int,
    var tid: Long,
    var mainTid: Long,
    var log: String
)
