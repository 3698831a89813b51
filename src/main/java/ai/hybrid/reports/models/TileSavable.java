/*
 * Declares the target field name and the two tile type names an element is saved under.
 */
package ai.hybrid.reports.models;

public interface TileSavable {

    String getTargetFieldName();
    String getTypeName();
    String getTypeChartName();
}
