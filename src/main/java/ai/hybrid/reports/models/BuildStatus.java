/*
 * Enumerates the four build states: Accepted, Running, Finished and Crushed.
 */
package ai.hybrid.reports.models;

public enum BuildStatus {
    Accepted,
    Running,
    Finished,
    Crushed
}
