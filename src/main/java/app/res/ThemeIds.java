/*
 * Holds one theme resource id as a compile-time integer constant.
 */
package app.res;

public final class ThemeIds {

    public static final int cumulusTheme = 2131755567;
}
