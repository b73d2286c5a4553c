package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

/**
 * Calculates the layout of each edition page in the horizontal swiper to device screen.
 *
 * In portrait every page is centered in the swiper, and consecutive items are separated by
 * [spacing]. When the edition is not zoomed, one page fits the screen width; a spread is
 * twice as wide, but its padding is based on a single page.
 *
 * Depending on page type, in landscape the handling is a bit different
 *    - Covers -> placed in the second half of the spread
 *    - Back covers -> placed in the first half of the spread
 *    - Spreads -> centered in the whole spread
 */
internal fun calculateAttributes(
	swiperSize: IntSize,
	spacing: Int,
	model: EditionsReaderModel,
	appliedZoom: AppliedZoom? = null,
): List<ItemLayoutAttributes> {
	// Nothing is laid out until the swiper has a measured size.
	if (swiperSize.width == 0 || swiperSize.height == 0) {
		return emptyList()
	}

	val isPortrait = LayoutUtils.isPortrait(swiperSize)
	// In landscape each page gets half the swiper width, so two pages fit side by side.
	val pageSizeForCalculations = if (isPortrait) {
		IntSize(width = swiperSize.width, height = swiperSize.height)
	} else {
		IntSize(width = swiperSize.width / 2, height = swiperSize.height)
	}
	// fitSize is the unzoomed size of one page. Zoomed sizes are derived from it.
	val fitSize = fitIn(size = model.pageSize, bounds = pageSizeForCalculations)

	// Left edge of the next item's slot, which includes the previous item's right padding and
	// spacing.
	var pageXOffset = 0

	return buildList(capacity = model.spreads.count()) {
		for (i in 0 until model.spreads.size) {
			val contentIndex = mutableListOf<Float>()
			// Only the item at appliedZoom.index is scaled. Every other item uses zoom 1.
			val zoom = zoomForIndex(index = i, appliedZoom = appliedZoom)
			val spread = model.spreads[i]

			val (pageLayoutSize, padding) = if (isPortrait) {
				// Ads fill the whole swiper and have no padding.
				if (spread is EditionsSpreadModel.Ad) {
					contentIndex.add(pageXOffset.toFloat())
					val layoutSize =
						IntSize(width = swiperSize.width, height = swiperSize.height)
					layoutSize to Padding.zero
				} else if (spread is EditionsSpreadModel.Cover || spread is EditionsSpreadModel.Back) {
					val pageWidth = floor(x = fitSize.width * zoom).toInt()
					val pageHeight = floor(x = fitSize.height * zoom).toInt()

					// Depending on different paddings there might be some extra pixels left over
					// after calculating half of them. Those should be accumulated to either top,
					// down, left or right.
					val horizontalExtra = (swiperSize.width - pageWidth) % 2
					// An odd remainder goes to the end and bottom, e.g. width 1081 and page 800
					// give padding 140 and 141. When a zoomed page is larger than the swiper,
					// negative padding is clamped to 0.
					val horizontalPadding = (swiperSize.width - pageWidth) / 2
					val paddingStart = horizontalPadding.coerceAtLeast(minimumValue = 0)
					val paddingEnd =
						(horizontalPadding + horizontalExtra).coerceAtLeast(minimumValue = 0)

					val verticalExtra = (swiperSize.height - pageHeight) % 2
					val verticalPadding = (swiperSize.height - pageHeight) / 2
					val paddingTop =
						verticalPadding.coerceAtLeast(minimumValue = 0)
					val paddingBottom =
						(verticalPadding + verticalExtra).coerceAtLeast(minimumValue = 0)

					contentIndex.add(pageXOffset.toFloat())

					val layoutSize = IntSize(width = pageWidth, height = pageHeight)
					layoutSize to Padding(
						left = paddingStart,
						top = paddingTop,
						right = paddingEnd,
						bottom = paddingBottom
					)
				} else if (spread is EditionsSpreadModel.Spread) {
					// The padding is based on a single page, the layout size on both pages
					val pageWidth = floor(x = fitSize.width * zoom).toInt()
					val spreadWidth =
						floor(x = fitSize.width * 2 * zoom).toInt() // scale two pages
					val pageHeight = floor(x = fitSize.height * zoom).toInt()

					// Depending on different paddings there might be some extra pixels left over
					// after calculating half of them. Those should be accumulated to either top,
					// down, left or right.
					val horizontalExtra = (swiperSize.width - pageWidth) % 2
					val horizontalPadding = (swiperSize.width - pageWidth) / 2
					val paddingStart = horizontalPadding.coerceAtLeast(minimumValue = 0)
					val paddingEnd =
						(horizontalPadding + horizontalExtra).coerceAtLeast(minimumValue = 0)

					val verticalExtra = (swiperSize.height - pageHeight) % 2
					val verticalPadding = (swiperSize.height - pageHeight) / 2
					val paddingTop = verticalPadding.coerceAtLeast(minimumValue = 0)
					val paddingBottom =
						(verticalPadding + verticalExtra).coerceAtLeast(minimumValue = 0)

					contentIndex.add(pageXOffset.toFloat())
					// The second page starts one zoomed page width after the first.
					contentIndex.add(pageXOffset.toFloat() + pageWidth)

					val layoutSize = IntSize(width = spreadWidth, height = pageHeight)
					layoutSize to Padding(
						left = paddingStart,
						top = paddingTop,
						right = paddingEnd,
						bottom = paddingBottom
					)
				} else {
					// Any other spread type is not supported.
					throw NoWhenBranchMatchedException()
				}
			} else {
				// In landscape every item has a single x offset, including spreads.
				contentIndex.add(pageXOffset.toFloat())

				if (spread is EditionsSpreadModel.Ad) {
					val layoutSize =
						IntSize(width = swiperSize.width, height = swiperSize.height)
					layoutSize to Padding.zero
				} else if (spread is EditionsSpreadModel.Back) {
					val pageWidth = floor(x = fitSize.width * zoom).toInt()
					val pageHeight = floor(x = fitSize.height * zoom).toInt()

					// Having padding to some direction can occasionally lead to missing extra pixel
					val paddingHorizontal = (swiperSize.width - pageWidth * 2) / 2
					val extraPadding = (swiperSize.width - pageWidth * 2) % 2

					// When two pages no longer fit, e.g. because of zoom, the page starts at 0.
					val (paddingStart, paddingEnd) = if (paddingHorizontal > 0) {
						val end =
							(swiperSize.width - paddingHorizontal - pageWidth + extraPadding).coerceAtLeast(
								minimumValue = 0
							)
						paddingHorizontal to end
					} else {
						val end = (swiperSize.width - pageWidth).coerceAtLeast(minimumValue = 0)
						0 to end
					}

					// Depending on different paddings there might be some extra pixels left over
					// after calculating half of them. Those should be accumulated to either top,
					// down, left or right.
					val verticalExtra = (swiperSize.height - pageHeight) % 2
					val verticalPadding = (swiperSize.height - pageHeight) / 2
					val paddingTop = verticalPadding.coerceAtLeast(minimumValue = 0)
					val paddingBottom =
						(verticalPadding + verticalExtra).coerceAtLeast(minimumValue = 0)

					val layoutSize = IntSize(width = pageWidth, height = pageHeight)
					layoutSize to Padding(
						left = paddingStart,
						top = paddingTop,
						right = paddingEnd,
						bottom = paddingBottom
					)
				} else if (spread is EditionsSpreadModel.Cover) {
					val pageWidth = floor(x = fitSize.width * zoom).toInt()
					val pageHeight = floor(x = fitSize.height * zoom).toInt()

					// Having padding to some direction can occasionally lead to missing extra pixel
					val paddingHorizontal = (swiperSize.width - pageWidth * 2) / 2
					val extraPadding = (swiperSize.width - pageWidth * 2) % 2

					// This mirrors the back cover. The pair is destructured as (end, start), so
					// the cover sits in the second half.
					val (paddingEnd, paddingStart) = if (paddingHorizontal > 0) {
						val start =
							(swiperSize.width - paddingHorizontal - pageWidth + extraPadding).coerceAtLeast(
								minimumValue = 0
							)
						paddingHorizontal to start
					} else {
						val start = (swiperSize.width - pageWidth).coerceAtLeast(minimumValue = 0)
						0 to start
					}

					// Depending on different paddings there might be some extra pixels left over
					// after calculating half of them. Those should be accumulated to either top,
					// down, left or right.
					val verticalExtra = (swiperSize.height - pageHeight) % 2
					val verticalPadding = (swiperSize.height - pageHeight) / 2
					val paddingTop = verticalPadding.coerceAtLeast(minimumValue = 0)
					val paddingBottom =
						(verticalPadding + verticalExtra).coerceAtLeast(minimumValue = 0)

					val layoutSize = IntSize(width = pageWidth, height = pageHeight)
					layoutSize to Padding(
						left = paddingStart,
						top = paddingTop,
						right = paddingEnd,
						bottom = paddingBottom
					)
				} else if (spread is EditionsSpreadModel.Spread) {
					// In landscape a spread is both pages scaled and centered as one unit.
					val pageWidth =
						floor(x = fitSize.width * 2 * zoom).toInt() // scale two pages
					val pageHeight = floor(x = fitSize.height * zoom).toInt()

					// Depending on different paddings there might be some extra pixels left over
					// after calculating half of them. Those should be accumulated to either top,
					// down, left or right.
					val horizontalExtra = (swiperSize.width - pageWidth) % 2
					val horizontalPadding = (swiperSize.width - pageWidth) / 2
					val paddingStart = horizontalPadding.coerceAtLeast(minimumValue = 0)
					val paddingEnd =
						(horizontalPadding + horizontalExtra).coerceAtLeast(minimumValue = 0)

					val verticalExtra = (swiperSize.height - pageHeight) % 2
					val verticalPadding = (swiperSize.height - pageHeight) / 2
					val paddingTop = verticalPadding.coerceAtLeast(minimumValue = 0)
					val paddingBottom =
						(verticalPadding + verticalExtra).coerceAtLeast(minimumValue = 0)

					val layoutSize = IntSize(width = pageWidth, height = pageHeight)
					layoutSize to Padding(
						left = paddingStart,
						top = paddingTop,
						right = paddingEnd,
						bottom = paddingBottom
					)
				} else {
					// Any other spread type is not supported.
					throw NoWhenBranchMatchedException()
				}
			}

			// The rect starts after the left padding, so it bounds the page content and not the
			// padded slot.
			val pageX = pageXOffset + padding.left

			var pageY = padding.top.toFloat()

			// The zoomed item keeps the caller's vertical position instead of the centering
			// padding.
			if (appliedZoom != null && i == appliedZoom.index) {
				pageY = appliedZoom.yPosition
			}

			add(
				element = ItemLayoutAttributes(
					index = i,
					rect = Rect(
						left = pageX.toFloat(),
						top = pageY,
						right = pageLayoutSize.width + pageX.toFloat(),
						bottom = pageLayoutSize.height + pageY,
					),
					padding = padding,
					ids = spread.contentIds,
					snappingPoints = contentIndex,
					zoom =
					if (appliedZoom == null || appliedZoom.index != i) {
						1.0f
					} else {
						appliedZoom.zoom
					},
				).also {
					// Each slot is left padding, content, right padding and then spacing. The next
					// item's offset is truncated to whole pixels.
					pageXOffset =
						(it.rect.right + it.padding.right + spacing).toInt()
				}
			)
		}
	}
}

/**
 * Returns 1 unless index is the zoomed item.
 */
private fun zoomForIndex(index: Int, appliedZoom: AppliedZoom?) =
	if (appliedZoom == null) {
		1.0f
	} else {
		if (appliedZoom.index == index) {
			appliedZoom.zoom
		} else {
			1.0f
		}
	}
