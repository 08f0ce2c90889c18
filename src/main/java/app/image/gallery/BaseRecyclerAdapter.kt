package app.image.gallery

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of items; each bound item view carries its item as its tag.
 */
abstract class BaseRecyclerAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<T>()

    /** Replaces the items and redraws the list. */
    fun setItems(list: List<T>?) {
        items.clear()
        if (list != null) {
            items.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.tag = items[position]
    }
}
