/*
 * A RecyclerView view holder that adds nothing to the base class.
 */
package app.renlevo.newvidlyKotlin.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CategoriesViewHolder(view: View) : RecyclerView.ViewHolder(view)
