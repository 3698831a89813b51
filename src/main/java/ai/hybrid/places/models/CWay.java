/*
 * Holds a way as an id, a list of node ids and an optional tag; the getter hands back the live
 * list, so callers add nodes to it in place.
 */
package ai.hybrid.places.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CWay implements Serializable {
  private long id;
  private List<Long> wayNodes;
  /**
   * Stays null until setTag is called.
   */
  private String tag;

  public CWay(long id) {
    this.id = id;
    this.wayNodes = new ArrayList<>();
  }

  public long getId() {
    return id;
  }

  public List<Long> getWayNodes() {
    return wayNodes;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

}
