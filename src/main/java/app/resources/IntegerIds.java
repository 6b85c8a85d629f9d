package app.resources;

/**
 * These are compile-time constants, so callers inline the values and must be recompiled if they
 * change.
 */
public final class IntegerIds {

    public static final int FIRST_ID = 2131099741;

    public static final int SECOND_ID = 2131099742;
}
