package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

internal fun calculateGridAttributes(
	columnCount: Int = 2,
	swiperSize: IntSize,
	model: EditionsReaderModel,
): List<ItemLayoutAttributes> {
	// Nothing is laid out until the swiper has a measured size.
	if (swiperSize.width == 0 || swiperSize.height == 0) {
		return emptyList()
	}

	val size = model.pageSize
	val aspectRatio = size.width / size.height.toFloat()

	// Spacing between the items is 2% of the swiper width.
	val spacing: Float = round(x = swiperSize.width * 0.02f)
	// Example: width 1000 gives spacing 20, contentWidth 1000 - 3 * 20 = 940, columnWidth 470 and
	// pageWidth 235.
	val contentWidth =
		swiperSize.width - ((columnCount + 1) * spacing)
	val columnWidth = floor(x = (contentWidth / columnCount))
	// A single page takes half of a column
	val pageWidth = columnWidth / 2
	val pageHeight = floor(x = pageWidth / aspectRatio)
	var nAds = 0

	return model.spreads
		.mapIndexed { n, it ->
			val isAd = it is EditionsSpreadModel.Ad
			if (isAd) {
				nAds++
			}
			// Ads do not advance the grid. An ad takes the cell of the spread before it, so
			// [Cover, Ad, Spread] gives cells 0, 0, 1, while index still reports n.
			val index = n - nAds
			val row = floor(index / columnCount.toFloat()).toInt()
			val column = index % columnCount

			val isCover = it is EditionsSpreadModel.Cover
			// Shifting the cover by half a column puts it in the right half of the first cell.
			val x = if (isCover) {
				// cover starts at the middle of the first column
				floor(x = pageWidth) + spacing
			} else {
				// apply margin and spacing which accumulates for 1 spacing in each column
				(columnWidth + spacing) * column + spacing
			}

			// All the spacings are summed up until the current row which gives the offset
			// for the y position.
			val y = row * pageHeight + spacing + row * spacing

			// Covers and back covers are single pages, so they fill only half a column.
			val width = if (isCover || it is EditionsSpreadModel.Back) {
				ceil(x = pageWidth)
			} else {
				columnWidth
			}
			val height = pageHeight

			val rect = Rect(left = x, top = y, right = width + x, bottom = y + height)

			ItemLayoutAttributes(
				ids = it.contentIds,
				index = n,
				rect = rect,
				zoom = 1.0f,
				padding = Padding.zero,
				snappingPoints = emptyList(),
			)
		}
}
