/*
 * Carries a result name: serialize writes the RESULT ordinal and the name as JSON, and deserialize
 * parses JSON bytes, sets name on this instance and returns it.
 */
package ai.hybrid.reports.models;

import com.google.gson.JsonObject;

public class ResultMessage implements Message {

    public String name;

    public ResultMessage() {}

    public ResultMessage(String name) {
        this.name = name;
    }

    @Override
    public byte[] serialize() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", MessageType.RESULT.ordinal());
        obj.addProperty("name", name);

        return obj.toString().getBytes();
    }

    @Override
    public Message deserialize(byte[] bytes) {
        JsonObject obj = parser.parse(new String(bytes)).getAsJsonObject();
        // A missing or null name makes this line throw.
        name = obj.getAsJsonPrimitive("name").getAsString();

        return this;
    }
}
