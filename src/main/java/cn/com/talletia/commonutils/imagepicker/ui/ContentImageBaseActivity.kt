package cn.com.talletia.commonutils.imagepicker.ui

/**
 * The grid screen's name for the picker's base screen.
 */
typealias ContentImageBaseActivity = ImageBaseActivity
