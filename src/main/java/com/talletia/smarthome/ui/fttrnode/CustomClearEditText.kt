package com.talletia.smarthome.ui.fttrnode

/**
 * The address field: the clearable edit text of the widget library.
 */
typealias CustomClearEditText = cn.com.talletia.zui.widgets.edit.ClearEditText
