package app.resources;

/**
 * These are compile-time constants, so callers inline the values and must be recompiled if they
 * change.
 */
public final class DrawableIds {

    public static final int FIRST_ID = 2131231247;

    public static final int SECOND_ID = 2131231248;

    public static final int THIRD_ID = 2131231249;
}
