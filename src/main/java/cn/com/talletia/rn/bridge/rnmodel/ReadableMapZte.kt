/*
 * Wraps a React Native ReadableMap so typed reads fall back instead of failing when a key is
 * empty, absent or holds null. Each getter checks those three cases in order and returns the
 * caller's default (or null for getMap) before touching the value. Nested maps come back wrapped
 * again, so chained lookups keep the same fallback.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.text.TextUtils

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator

class ReadableMapZte(mReadableMap: ReadableMap) {
    private val mReadableMap: ReadableMap = mReadableMap

    fun getBoolean(k: String, v: Boolean): Boolean {
        // An empty key short-circuits to the default; for example, getBoolean("", true) returns
        // true without reading the map.
        return if (TextUtils.isEmpty(k).not()) {
            // A key that is present but holds a JavaScript null also returns v, since hasKey alone
            // would let it through.
            if (mReadableMap.hasKey(k) && mReadableMap.isNull(k).not()) {
                mReadableMap.getBoolean(k)
            } else {
                v
            }
        } else {
            v
        }
    }

    fun getDouble(k: String, v: Double): Double {
        return if (TextUtils.isEmpty(k).not()) {
            if (mReadableMap.hasKey(k) && mReadableMap.isNull(k).not()) {
                mReadableMap.getDouble(k)
            } else {
                v
            }
        } else {
            v
        }
    }

    fun getInt(k: String, v: Int): Int {
        return if (TextUtils.isEmpty(k).not()) {
            if (mReadableMap.hasKey(k) && mReadableMap.isNull(k).not()) {
                mReadableMap.getInt(k)
            } else {
                v
            }
        } else {
            v
        }
    }

    fun getMap(k: String): ReadableMapZte? {
        return if (TextUtils.isEmpty(k).not()) {
            if (mReadableMap.hasKey(k) && mReadableMap.isNull(k).not()) {
                // The nullable return of getMap is passed on as null rather than wrapped.
                val map = mReadableMap.getMap(k) ?: return null
                ReadableMapZte(map)
            } else {
                null
            }
        } else {
            null
        }
    }

    fun getString(k: String, v: String): String {
        return if (TextUtils.isEmpty(k).not()) {
            if (mReadableMap.hasKey(k) && mReadableMap.isNull(k).not()) {
                // The ?: "" only covers the nullable return type, because a null value was already
                // sent to v by isNull.
                mReadableMap.getString(k) ?: ""
            } else {
                v
            }
        } else {
            v
        }
    }

    /**
     * Calls keySetIterator on every access, so each read of keySet starts a fresh pass over the
     * keys.
     */
    val keySet: ReadableMapKeySetIterator
        get() = mReadableMap.keySetIterator()

}
