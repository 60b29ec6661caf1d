package cn.com.talletia.scan.cn.com.zte.rn.entity

/**
 * The stored "certInfo" answer: the client certificates of the cloud, each encrypted with its key.
 */
class CertResponse {
    var crtInfo: CertInfo? = null
}

class CertInfo {
    var ossxCa: String? = null
    var ossxCa_key: String? = null
    var ossxP12: String? = null
    var ossxP12_key: String? = null
}
