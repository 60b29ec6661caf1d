package cn.com.talletia.zui.widgets.imagepicker.view

/**
 * The picker's selection box: the image grid's.
 */
typealias SuperCheckBox = cn.com.talletia.commonutils.imagepicker.view.SuperCheckBox
