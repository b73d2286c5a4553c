/*
 * Gson deserializer that turns a JSON object into a DataNode. It recognizes the node by the key it
 * holds and hands the nested value to the context to deserialize.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

public class DataNodeDeserializer : JsonDeserializer<DataNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): DataNode {
        // A null json is not a JsonObject, so it falls to the last branch.
        if (context == null) {
            throw JsonParseException("Context required")
        } else if (json is JsonObject) {
            // Only the presence of this key selects the variant. Any other keys in the object are
            // ignored.
            json["fallbackImage"]?.let {
                return DataNode.FallbackImage(
                    context.deserialize(it, FallbackImageNode::class.java),
                )
            }
            // Any other object, including an empty one, ends here.
            throw JsonParseException("Unrecognized DataNode type $json")
        } else {
            throw JsonParseException("Expected a JSON object for DataNode, got $json")
        }
    }
}
