/*
 * Close signal: serializes to JSON holding only the CLOSE ordinal; deserialize ignores the bytes
 * and returns this instance.
 */
package ai.hybrid.reports.models;

import com.google.gson.JsonObject;

public class CloseMessage implements Message {
    @Override
    public byte[] serialize() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", MessageType.CLOSE.ordinal());

        return obj.toString().getBytes();
    }

    @Override
    public Message deserialize(byte[] bytes) {
        return this;
    }

}
