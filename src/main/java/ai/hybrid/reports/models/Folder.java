/*
 * Represents a folder of campaign ids as a board element: parse reads the folder id and campaign
 * list from a Mongo document, and getRequestCondition turns that list into a filter matching any
 * of its campaigns.
 */
package ai.hybrid.reports.models;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

import org.bson.types.ObjectId;

public class Folder implements BoardElement {

    private static final String targetFieldName = "FolderId";
    private static final String typeName = "FolderAudienceTile";
    private static final String typeChartName = "FolderAudienceChartTile";

    public ObjectId id;
    public List<ObjectId> campaigns;

    public Folder(ObjectId id, List<ObjectId> campaigns) {
        this.id = id;
        this.campaigns = campaigns;
    }

    public static Folder parse(DBObject dbo){
        BasicDBObject one = (BasicDBObject) dbo;
        ObjectId id = one.getObjectId("ItemId");
        // Raw cast, so elements are not checked as ObjectIds until getRequestCondition uses them;
        // if CampaignIds is absent, campaigns is null and getRequestCondition throws
        // NullPointerException.
        List<ObjectId> campaigns = (List) one.get("CampaignIds");

        return new Folder(id, campaigns);
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getRequestCondition() {
        // Capacity estimate: 27 chars per id, a 24-char hex ObjectId plus two quotes and a comma,
        // plus room for the fixed text.
        StringBuilder builder = new StringBuilder(campaigns.size()*27 + 32);
        builder.append("AND has([");

        for (ObjectId campaign : campaigns) {
            builder.append('\'').append(campaign.toString()).append("',");
        }
        // drop the trailing comma
        if (!campaigns.isEmpty()) {
            builder.delete(builder.length()-1, builder.length());
        }

        // For ids a and b the result is AND has(['a','b'], toString(CampaignId)) ; an empty list
        // gives has([], toString(CampaignId)).
        builder.append("], toString(CampaignId)) ");
        return builder.toString();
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
