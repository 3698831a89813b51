/*
 * Callback that receives a CWay together with its string tag map.
 */
package ai.hybrid.places.models;

import java.util.HashMap;

public interface SinkWay {
    void processWay(CWay cWay, HashMap<String, String> tags);
}
