/*
 * A stateless dialog button handler that only dismisses the clicked dialog.
 */
package app.renlevo.newvidlyKotlin.adapter

import android.content.DialogInterface

internal object DeleteDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
