/*
 * Carries the value of type T as the successful BooleanExt case.
 */
package cn.com.talletia.framework.data.extension

class Success<T>(val data: T) : BooleanExt<T>()
