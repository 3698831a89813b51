/*
 * Bundles tile naming, query filtering and Java serialization into one type, implemented by
 * Campaign and Folder.
 */
package ai.hybrid.reports.models;

import java.io.Serializable;

public interface BoardElement extends TileSavable, ClickhouseFilterable, Serializable { }
