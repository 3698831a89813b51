/*
 * Declares an element's identifier and the condition text it adds to a query filter.
 */
package ai.hybrid.reports.models;

public interface ClickhouseFilterable {

    Object getId();

    String getRequestCondition();
}
