/*
 * Holds a flat, mutable set of nullable values: one integer code, two string lists and many
 * strings. Nothing here sets, checks or links them, so every field stays null until code elsewhere
 * assigns it, and readers must handle null for each one.
 */
package com.talletia.smarthome.ui.fttrnode

class serverInfo {
    /**
     * Being nullable, null here means never assigned, which is distinct from a value of zero.
     */
    var code: Int? = null
    var resource_database_url: String? = null
    var homehosturl: String? = null
    /**
     * A null list and an empty list are different states, so a reader that only checks for
     * emptiness can still hit null.
     */
    var stunservers: List<String>? = null
    var m3u8url: String? = null
    var h5cloudurl: String? = null
    var h5localurl: String? = null
    var officialnoticeurl: String? = null
    var clouduploadurl: String? = null
    var ifttturl: String? = null
    /**
     * Same null-versus-empty rule as the other list field.
     */
    var capabilityList: List<String>? = null
    var helpurl: String? = null
    var qqhelpurl: String? = null
    var forumurl: String? = null
    var vshareurl: String? = null
    var cloudstorageurl: String? = null
    var emcurl: String? = null
    var cloudstoragehelpurl: String? = null
    var routerreportcardurl: String? = null
    var experiencecameraurl: String? = null
    var camofflinehelpurl: String? = null
    var adstaturl: String? = null
    var splashadurl: String? = null
    var onlinestoretmallurl: String? = null
    var privacyUrl: String? = null
    var initialPrivacyUrl: String? = null
    /**
     * This class never compares the two version strings; any ordering between them is left to the
     * code that reads them.
     */
    var newPrivacyVersion: String? = null
    var privacyVersion: String? = null
    var app_act: String? = null
    var app_res_image: String? = null
    var app_res: String? = null
    var ztemall: String? = null
    var routerPrivacyUrl: String? = null
    var hcmurl: String? = null
    var pubcamappurl: String? = null
    var pubcamvcodetimeoutfaqurl: String? = null
    var homecare_apprls_ios:String? = null
    var homecare_apprls_android:String? = null
    var agreementurl:String? = null


    //解锁服务地址
    var getlockbusinessurl: String? = null
    //解锁北向url
    var appnorthurl: String? = null
    /**
     * Like every field before it, this one defaults to null.
     */
    var rmtaddress:String? = null
    var router_ability:String? = null
    var router_device_image:String? = null

}
