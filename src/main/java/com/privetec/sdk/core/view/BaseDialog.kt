/*
 * Dialog without a title bar, used as the base for SDK dialogs.
 */
package com.privetec.sdk.core.view

import android.app.Dialog
import android.content.Context
import android.view.Window

/**
 * 无标题栏的对话框基类
 */
open class BaseDialog(context: Context) : Dialog(context) {
    init {
        // requestWindowFeature must come before setContentView, and init runs before any subclass
        // or caller can set content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
