package ai.hybrid.places.models;

import java.io.Serializable;

/**
 * Serializable variant of {@link java.util.function.Predicate}.
 * @param <T> type of the tested value
 */
public interface Predicate<T> extends java.util.function.Predicate<T>, Serializable {
}
