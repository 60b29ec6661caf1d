package cn.com.talletia.framework.base.response

/**
 * The common answer body: a result code, the business object and other information.
 */
class BaseResponse<T>(val code: Code?, val bo: T?, val other: Other?) {

    class Code {
        var code: String = ""
        var msg: String = ""
    }

    class Other {
        var message: String = ""
    }
}
