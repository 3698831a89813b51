/*
 * Callback that receives a CNode together with its string tag map.
 */
package ai.hybrid.places.models;

import java.util.HashMap;

public interface SinkNode {
    void processNode(CNode cNode, HashMap<String, String> tags);
}
