/*
 * Message kinds; the ordinal, not the name, is written as the type field, so order matters.
 */
package ai.hybrid.reports.models;

public enum MessageType {
    OK,
    WORK,
    RESULT,
    CLOSE
}
