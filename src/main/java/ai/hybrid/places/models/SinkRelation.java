/*
 * Callback that receives a CRelation together with its string tag map.
 */
package ai.hybrid.places.models;

import java.util.HashMap;

public interface SinkRelation {
    void processRelation(CRelation cRelation, HashMap<String, String> tags);
}
