package ai.hybrid.places.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CRelation implements Serializable {
    private long id;
    private List<Long> members;
    private String tag;

    public CRelation(long id) {
        this.id = id;
        this.members = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    /** Ids of the ways that are members of this relation, in member order. */
    public List<Long> getMembers() {
        return members;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
