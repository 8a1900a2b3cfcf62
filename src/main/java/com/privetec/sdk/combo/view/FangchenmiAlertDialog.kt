package com.privetec.sdk.combo.view

import android.content.Context
import android.view.WindowManager
import android.widget.Button

import com.privetec.sdk.R
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.view.BaseDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FangchenmiAlertDialog(private val context: Context) : BaseDialog(context) {
    private var btnKnow: Button

    init {
        window?.apply {
            decorView.setBackgroundResource(android.R.color.transparent)

            setLayout(
                context.resources.getDimension(R.dimen.combo_sign_in_fail_dialog_width).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        setContentView(R.layout.combo_fangchenmi_alert_layout)

        setCancelable(false)
        btnKnow = findViewById(R.id.combo_alert_dialog_btn_known)
    }

    fun setKnowBtnClickListener(listener: FangchenmiAlertDialogListener?): FangchenmiAlertDialog {
        // Clicking always dismisses first and then notifies the listener.
        btnKnow.setOnClickListener {
            dismiss()
            listener?.onClickListener()
        }
        return this
    }

    /**
     * Counts down from 10 to 0, showing 11 values about a second apart. It then clicks the button
     * itself if the dialog is still showing, so a player who has already pressed it is not clicked
     * for twice. That click closes the dialog only if setKnowBtnClickListener has set the handler.
     */
    fun setStartTimer() {
        MainScope().launch {
            var i = 10
            while (i > -1) {
                withContext(Dispatchers.Main) {
                    btnKnow.text = "${getStringById(R.string.combo_acknowledge_button)}( $i )"
                }
                delay(1000)
                i--
            }
            // 仍在显示时触发点击进行关闭
            if (isShowing) btnKnow.performClick()
        }
    }

    interface FangchenmiAlertDialogListener {
        fun onClickListener()
    }
}
