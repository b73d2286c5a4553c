package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/** One element of a layout; LayoutNodeDeserializer picks the case by the wrapper object's key. */
sealed class LayoutNode {
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    object Spacer : LayoutNode()
    data class Video(val node: VideoNode) : LayoutNode()
}

/** Padding, background and shadow around one child. */
data class StylingContentNode(
    val content: LayoutNode,
    val padding: ElementPadding?,
    val backgroundColor: ColorVariantsOrReference?,
    val shadow: ElementShadow?,
    val includeIf: ExpressionTreeNode?,
)

data class ContainerContentNode(
    val children: List<LayoutNode>,
    val childLayout: ChildLayout?,
    val flowAlignment: FlowAlignment?,
    val includeIf: ExpressionTreeNode?,
)

/** style names one of the specification's textStyles. */
data class TextNode(
    val text: ExpressionTreeNode,
    val style: String?,
    val alignment: TextAlignment?,
    val maxLines: ExpressionTreeNode?,
    val includeIf: ExpressionTreeNode?,
)

data class ImageNode(
    val source: ExpressionTreeNode,
    val aspectRatio: ExpressionTreeNode?,
    val fallback: DataNode?,
    val float: FloatSide?,
    val includeIf: ExpressionTreeNode?,
)

data class RectangleNode(
    val height: ExpressionTreeNode?,
    val color: ColorVariantsOrReference?,
    val gradientKind: GradientKind?,
    val gradient: List<GradientColor>?,
    val cornerRadius: ExpressionTreeNode?,
    val includeIf: ExpressionTreeNode?,
)

data class VideoNode(
    val source: ExpressionTreeNode,
    val aspectRatio: ExpressionTreeNode?,
    val includeIf: ExpressionTreeNode?,
)

/** The layout of the items (articles, titles, banners) for which conditional holds. */
data class ItemLayout(val conditional: ExpressionTreeNode, val layout: LayoutNode)

/** A named layout that FragmentNode sources refer to. */
data class FragmentLayout(val name: String, val layout: LayoutNode)

data class LayoutColor(val name: String, val color: ColorVariantsOrReference)

data class FontFamily(val name: String, val sources: List<FontSource>)

/** The screen's columns and margins for which conditional holds. */
data class ScreenLayout(val conditional: ExpressionTreeNode, val columns: ExpressionTreeNode, val padding: ElementPadding?)

/** Spacing between the items of a list. */
data class LayoutModifiers(val itemSpacing: ExpressionTreeNode?, val padding: ElementPadding?)

/** A text style: its own values, or a template called with arguments. */
sealed class TextStyle {
    data class Style(val style: TextStyleTemplate) : TextStyle()
    data class TemplateCall(val template: String, val arguments: List<ExpressionTreeNode>) : TextStyle()
}

data class TextStyleTemplate(
    val font: ExpressionTreeNode,
    val size: ExpressionTreeNode,
    val color: ColorVariantsOrReference?,
    val lineHeight: ExpressionTreeNode?,
    val alignment: TextAlignment?,
)

/** A padding value (an expression, or a plain number of points). */
data class ParsedPadding(val value: ExpressionTreeNode)

enum class SizeUnit {
    @SerializedName("pt") POINTS,
    @SerializedName("%") PERCENT,
}

/** A reference atom is a chain of name, index and call steps. */
typealias ExpressionTreeReference = ExpressionTreeReferenceSpecifier

enum class TextSide {
    LEFT,
    CENTER,
    RIGHT,
}
