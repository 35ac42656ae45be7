/*
 * Cancel-button handler that only dismisses the dialog; a null dialog is ignored.
 */
package com.lanvovan.adapter

import android.content.DialogInterface

object DeleteMediaDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        dialog?.dismiss()
    }
}
