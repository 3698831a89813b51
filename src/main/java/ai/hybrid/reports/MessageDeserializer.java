/*
 * Turns raw message bytes into a typed Message by reading the integer "type" field as a
 * MessageType position, creating the matching empty subclass and letting it parse the same bytes
 * itself.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.CloseMessage;
import ai.hybrid.reports.models.Message;
import ai.hybrid.reports.models.MessageType;
import ai.hybrid.reports.models.OkMessage;
import ai.hybrid.reports.models.ResultMessage;
import ai.hybrid.reports.models.WorkMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MessageDeserializer {
    private static JsonParser parser = new JsonParser();

    public static Message deserialize(byte[] bytes) {
        JsonObject obj = parser.parse(new String(bytes)).getAsJsonObject();
        // The number is an index into the declaration order of MessageType, so reordering its
        // constants changes the mapping, and an out-of-range value throws.
        MessageType type = MessageType.values()[obj.get("type").getAsInt()];
        Message message;
        switch (type) {
            case OK:
                message = new OkMessage();
                break;
            case WORK:
                message = new WorkMessage();
                break;
            case RESULT:
                message = new ResultMessage();
                break;
            case CLOSE:
                message = new CloseMessage();
                break;
            default:
                // Returns null for any MessageType constant not handled above.
                return null;
        }
        return message.deserialize(bytes);
    }
}
