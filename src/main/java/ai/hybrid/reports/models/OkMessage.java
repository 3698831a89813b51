/*
 * Acknowledgement message: serializes to JSON holding only the OK ordinal, while deserialize
 * ignores its bytes and returns this same instance.
 */
package ai.hybrid.reports.models;

import com.google.gson.JsonObject;

public class OkMessage implements Message {
    @Override
    public byte[] serialize() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", MessageType.OK.ordinal());

        return obj.toString().getBytes();
    }

    @Override
    public Message deserialize(byte[] bytes) {
        return this;
    }

    @Override
    public String toString() {
        return "OkMessage";
    }
}
