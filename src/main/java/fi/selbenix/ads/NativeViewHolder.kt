/*
 * RecyclerView holder that keeps a direct reference to the NativeView it shows.
 */
package fi.selbenix.ads

import androidx.recyclerview.widget.RecyclerView

internal class NativeViewHolder(val nativeView: NativeView) : RecyclerView.ViewHolder(nativeView)
