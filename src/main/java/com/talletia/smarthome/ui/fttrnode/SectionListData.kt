/*
 * Holds one area entry and, once at construction, derives its pinyin and the single-letter header
 * that the list adapters use to group entries.
 */
package com.talletia.smarthome.ui.fttrnode

import com.github.promeg.pinyinhelper.Pinyin

class SectionListData(scpDomain: String, areaCode: String, areaName: String, certificateType: String?) {
    var scpDomain: String
    var areaCode: String
    var areaName: String
    var certificateType: String?
    private var headerWord: String? = null

    fun getHeaderWord(): String {
        return this.headerWord as String
    }

    var pinyin: String

    init {
        this.scpDomain = scpDomain
        this.areaCode = areaCode
        this.areaName = areaName
        this.certificateType = certificateType
        // Any ZHONGQING in the pinyin is rewritten to CHONGQING, so such a name is grouped under
        // C. An empty areaName makes substring(0, 1) throw.
        this.pinyin = Pinyin.toPinyin(this.areaName, "")
        if (this.pinyin.contains("ZHONGQING")) {
            this.pinyin = this.pinyin.replace("ZHONGQING", "CHONGQING")
        }
        headerWord = if (this.pinyin.contains("ZHONGQING")) {
            // 避免重庆的标题名是Z而非C
            "C"
        } else {
            this.pinyin.substring(0,1)
        }
    }
}
