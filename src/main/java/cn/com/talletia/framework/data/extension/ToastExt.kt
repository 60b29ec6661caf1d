/*
 * Shows short toasts for errors, info, success and warnings. Each one calls Toast.makeText with
 * LENGTH_SHORT, so all four kinds look the same and only the name says which is meant. The String
 * overloads show the text as given.
 */
package cn.com.talletia.framework.data.extension

import android.content.Context
import android.widget.Toast

//======================================== toast扩展 错误吐丝 信息提示 成功提示 警告提示 ========================================

fun errorToast(ctx: Context, error: String) {
    Toast.makeText(ctx, error, Toast.LENGTH_SHORT).show()
}

fun infoToast(ctx: Context, info: String) {
    Toast.makeText(ctx, info, Toast.LENGTH_SHORT).show()
}

fun successToast(ctx: Context, success: String) {
    Toast.makeText(ctx, success, Toast.LENGTH_SHORT).show()
}

fun warningToast(ctx: Context, warning: String) {
    Toast.makeText(ctx, warning, Toast.LENGTH_SHORT).show()
}

/**
 * The Int overloads take a string resource id, which Toast.makeText looks up through ctx, so an id
 * that does not exist throws.
 */
fun errorToast(ctx: Context, error: Int) {
    Toast.makeText(ctx, error, Toast.LENGTH_SHORT).show()
}

fun infoToast(ctx: Context, info: Int) {
    Toast.makeText(ctx, info, Toast.LENGTH_SHORT).show()
}

fun successToast(ctx: Context, success: Int) {
    Toast.makeText(ctx, success, Toast.LENGTH_SHORT).show()
}

fun warningToast(ctx: Context, warning: Int) {
    Toast.makeText(ctx, warning, Toast.LENGTH_SHORT).show()
}
//======================================== toast扩展 错误吐丝 信息提示 成功提示 警告提示 ========================================
