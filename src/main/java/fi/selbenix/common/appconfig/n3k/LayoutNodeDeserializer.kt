/*
 * Turns one JSON object into a LayoutNode variant by looking for a known key, handing that key's
 * value back to the Gson context to parse as the matching node class, and wrapping the result.
 * Keys are tried in a fixed order and the first one present wins; nothing is merged. A null
 * context, a non-object input or an object with none of the keys raises JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LayoutNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got $json")
        }

        // Order matters when several keys appear: {"text": ..., "image": ...} becomes Text, since
        // text is checked before image.
        json.get("styling")?.let {
            val node = context.deserialize<StylingContentNode>(it, StylingContentNode::class.java)
            return LayoutNode.StylingContent(node)
        }

        json.get("container")?.let {
            val node = context.deserialize<ContainerContentNode>(it, ContainerContentNode::class.java)
            return LayoutNode.ContainerContent(node)
        }

        json.get("text")?.let {
            val node = context.deserialize<TextNode>(it, TextNode::class.java)
            return LayoutNode.Text(node)
        }

        json.get("foreach")?.let {
            val node = context.deserialize<ForEachNode>(it, ForEachNode::class.java)
            return LayoutNode.ForEach(node)
        }

        json.get("fragment")?.let {
            val node = context.deserialize<FragmentNode>(it, FragmentNode::class.java)
            return LayoutNode.Fragment(node)
        }

        json.get("image")?.let {
            val node = context.deserialize<ImageNode>(it, ImageNode::class.java)
            return LayoutNode.Image(node)
        }

        json.get("rectangle")?.let {
            val node = context.deserialize<RectangleNode>(it, RectangleNode::class.java)
            return LayoutNode.Rectangle(node)
        }

        // The spacer value is never read, so {"spacer": {}} and {"spacer": 1} give the same
        // singleton.
        json.get("spacer")?.let {
            return LayoutNode.Spacer
        }

        json.get("video")?.let {
            val node = context.deserialize<VideoNode>(it, VideoNode::class.java)
            return LayoutNode.Video(node)
        }
        
        // Reached for {} or for an object holding only unknown keys.
        throw JsonParseException("Unrecognized LayoutNode type $json")
    }
}
