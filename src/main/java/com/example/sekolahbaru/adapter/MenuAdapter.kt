/*
 * Shows menu items as rows with an icon and a title, and opens or closes a group's entries in
 * place when its row is tapped. The adapter keeps its own mutable copy of the rows. A tap changes
 * that copy first and tells RecyclerView which range was inserted or removed. Only then is the
 * tapped item passed to onClick, so the caller sees a list that is already updated.
 */
package com.example.sekolahbaru.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sekolahbaru.R
import com.example.sekolahbaru.model.MenuItem

class MenuAdapter(
    items: List<MenuItem>,
    private val onClick: (MenuItem) -> Unit
) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    // The rows shown: the items, with the entries of each open group right below it
    private val rows = items.toMutableList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.menu_icon)
        val title: TextView = view.findViewById(R.id.menu_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = rows[position]
        holder.icon.setImageResource(item.icon)
        // Items with id -1 show the app_name string instead of their own title.
        holder.title.text = if (item.id == -1) holder.itemView.context.getString(R.string.app_name) else item.title
        holder.itemView.setOnClickListener {
            // Read when the row is tapped, not when it is bound, because inserts above it can
            // shift it. For example, a group at row 2 with three entries inserts them at rows 3 to
            // 5.
            val start = holder.bindingAdapterPosition + 1
            if (item.subItems.isNotEmpty()) {
                // A group counts as open when every one of its entries is in rows. Matching uses
                // data-class equality, not identity.
                if (rows.containsAll(item.subItems)) {
                    rows.removeAll(item.subItems)
                    notifyItemRangeRemoved(start, item.subItems.size)
                } else {
                    rows.addAll(start, item.subItems)
                    notifyItemRangeInserted(start, item.subItems.size)
                }
            }
            // Called on every tap, groups included, after the rows are updated.
            onClick(item)
        }
    }
}
