/*
 * Holds the throttle interval that HomeActivity.checkVersionUpdate compares against.
 */
package com.talletia.smarthome.ui.home

const val CHECK_INTERVAL_MS = (10 * 60 * 1000).toLong() // 10分钟的毫秒表示
const val unusedCount = 5
