package cn.com.talletia.router.rn

const val MODULE_NAME = "/cn_com_talletia_rn"
const val RN_SERVICE = "$MODULE_NAME/rnService"
const val RN_VERSION = "2.2"
const val RN_VERSION_ZLIFE = "3.01"
