/*
 * Names the two file formats, CSV and XLSX.
 */
package ai.hybrid.reports.models;

public enum FileType {
    CSV, XLSX
}
