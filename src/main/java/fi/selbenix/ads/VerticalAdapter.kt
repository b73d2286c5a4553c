/*
 * Shows a fixed list of prebuilt NativeViews in a RecyclerView, one view per position. Each
 * position is its own view type, so onCreateViewHolder wraps the matching view directly. Binding a
 * holder loads its view's image layers, and recycling it unloads them.
 */
package fi.selbenix.ads

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log

internal class VerticalAdapter(
    private val nativeViews: List<NativeView>
) : RecyclerView.Adapter<NativeViewHolder>() {
    init {
        Log.verbose { "View count: ${nativeViews.size}" }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        Log.verbose { "" }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return nativeViews.size
    }

    override fun onBindViewHolder(holder: NativeViewHolder, position: Int) {
        Log.verbose { "Position: $position" }
        val nativeView = holder.nativeView
        nativeView.loadImageLayers()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeViewHolder {
        Log.verbose { "Creating view holder for position: $viewType" }
        val nativeView = nativeViews[viewType]
        return NativeViewHolder(nativeView)
    }

    /**
     * Using the position as the view type stops holders from being reused across positions, since
     * each holder wraps one specific view.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onViewRecycled(holder: NativeViewHolder) {
        val nativeView = holder.nativeView
        nativeView.unloadImageLayers()
    }
}
