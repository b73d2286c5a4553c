/*
 * Builds a ColorStateList from (state, color) entries kept in insertion order. The companion build
 * creates a fresh builder, lets the lambda add entries and returns the finished list.
 */
package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet

import androidx.annotation.ColorInt

class ColorStateListBuilder {
    private val states: MutableList<Pair<IntArray, Int>> = mutableListOf()

    fun addState(
        state: Int? = null,
        @ColorInt
        color: Int,
    ) {
        // A null state becomes the empty WILD_CARD array, which matches any state. Since
        // ColorStateList uses the first matching entry, add the wildcard last.
        val stateArray = state?.let { intArrayOf(it) } ?: StateSet.WILD_CARD
        states.add(Pair(stateArray, color))
    }

    fun build(): ColorStateList {
        // Both arrays are mapped from the same list, so index i of each describes the same entry.
        val stateLists = states.map { it.first }.toTypedArray()
        val colors = states.map { it.second }.toIntArray()
        return ColorStateList(stateLists, colors)
    }

    companion object {
        fun build(block: (ColorStateListBuilder) -> Unit): ColorStateList {
            val builder = ColorStateListBuilder()
            block(builder)
            return builder.build()
        }
    }
}
