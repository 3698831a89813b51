/*
 * Contract for messages that turn into bytes and fill themselves from bytes, sharing one static
 * Gson parser.
 */
package ai.hybrid.reports.models;

import com.google.gson.JsonParser;

public interface Message {

    JsonParser parser = new JsonParser();

    byte[] serialize();
    Message deserialize(byte[] bytes);
}
