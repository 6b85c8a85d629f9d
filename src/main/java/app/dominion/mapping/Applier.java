/*
 * Generic over the model type T that one raw register value is written into.
 */
package app.dominion.mapping;

/**
 * Stores one received register value in the model; true when that changed something.
 */
public interface Applier<T> {
    boolean apply(T room, byte[] value);
}
