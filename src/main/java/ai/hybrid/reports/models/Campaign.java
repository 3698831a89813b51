/*
 * Wraps one campaign ObjectId as a board element, giving its query condition and fixed tile type
 * names.
 */
package ai.hybrid.reports.models;

import org.bson.types.ObjectId;

public class Campaign implements BoardElement {

    private static final String targetFieldName = "CampaignId";
    private static final String typeName = "CampaignAudienceTile";
    private static final String typeChartName = "CampaignAudienceChartTile";

    public ObjectId id;

    public Campaign(ObjectId id) {
        this.id = id;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getRequestCondition() {
        // Starts with AND so it can follow an existing condition; an id whose string form is X
        // yields AND CampaignId='X' with a trailing space.
        return "AND CampaignId='" + id + "' ";
    }

    @Override
    public String getTargetFieldName() {
        return targetFieldName;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTypeChartName() {
        return typeChartName;
    }
}
