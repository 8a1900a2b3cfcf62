/*
 * Builds a non-cancelable dialog with a title, a body text and up to two buttons, set up by
 * chained setters that each return the same dialog. The init block sizes the window, inflates the
 * layout and looks up the five views, so every setter depends on those lateinit fields already
 * being assigned there. Each button setter makes its button visible and installs a click handler
 * that can dismiss the dialog before calling the listener. Buttons that are never configured keep
 * whatever visibility the layout gives them.
 */
package com.privetec.sdk.combo.view

import android.content.Context
import android.widget.Button
import android.widget.TextView
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.privetec.sdk.R
import com.privetec.sdk.core.utils.hideNavigationBar
import com.privetec.sdk.core.view.BaseDialog

class AlertDialog(private val context: Context) : BaseDialog(context) {
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var btnLeft: Button
    private lateinit var btnRight: Button
    private lateinit var line2: View

    init {
        window?.apply {
            decorView.setBackgroundResource(android.R.color.transparent)

            // The width comes from a dimension resource in pixels, and toInt drops the fraction.
            // The height wraps the content.
            setLayout(
                context.resources.getDimension(R.dimen.combo_sign_in_fail_dialog_width).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        setContentView(R.layout.combo_alert_layout)
        window.hideNavigationBar()
        // The back key and outside touches do not close the dialog. Only a button handler with
        // dismissDialog set to true, or a direct dismiss() call, closes it.
        setCancelable(false)

        tvTitle = findViewById(R.id.combo_alert_dialog_tv_title)
        tvContent = findViewById(R.id.combo_alert_dialog_tv_content)
        btnLeft = findViewById(R.id.combo_alert_dialog_btn_known)
        btnRight = findViewById(R.id.combo_alert_dialog_btn_switch)
        line2 = findViewById(R.id.combo_alert_dialog_line2)
    }

    fun setContentTitle(title: String): AlertDialog {
        tvTitle.text = title
        return this
    }

    fun setContentText(content: String): AlertDialog {
        tvContent.apply {
            // Short text is centred and longer text is start-aligned. For example, "Network error"
            // has 13 characters, so it is centred, while any text of 16 or more characters starts
            // at the leading edge.
            gravity = if (content.length < 16) Gravity.CENTER else Gravity.START
        }
        tvContent.text = content
        return this
    }

    fun setLeftButtonText(
        text: String?,
        listener: AlertDialogLeftListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        btnLeft.visibility = View.VISIBLE
        // A null text keeps the label already set in the layout, and the button is still shown and
        // wired.
        if (null != text) {
            btnLeft.text = text
        }
        // Calling this again replaces the previous click handler, so only the last listener and
        // dismissDialog flag take effect.
        btnLeft.setOnClickListener {
            if (dismissDialog) {
                // The dialog is dismissed before the listener runs. When dismissDialog is false,
                // the dialog stays open and the listener must close it.
                dismiss()
            }
            listener?.onLeftClickListener()
        }
        return this
    }

    fun setLeftButtonText(
        color: Int,
        text: String?,
        listener: AlertDialogLeftListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        // color is a color resource id, not an ARGB value, because it is resolved through
        // ContextCompat.getColor before delegating to the plain setter.
        btnLeft.setTextColor(ContextCompat.getColor(context, color))
        return setLeftButtonText(text, listener, dismissDialog)
    }

    fun setRightButtonText(
        msg: String?,
        listener: AlertDialogRightListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        btnRight.visibility = View.VISIBLE
        // The divider is shown only together with the right button.
        line2.visibility = View.VISIBLE
        if (null != msg) {
            btnRight.text = msg
        }
        btnRight.setOnClickListener {
            if (dismissDialog) {
                dismiss()
            }
            listener?.onRightClickListener()
        }
        return this
    }

    interface AlertDialogLeftListener {
        fun onLeftClickListener()
    }

    interface AlertDialogRightListener {
        fun onRightClickListener()
    }
}
