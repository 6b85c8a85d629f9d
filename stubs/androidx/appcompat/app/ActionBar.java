// Stand-in for androidx.appcompat.app.ActionBar, over android.app.ActionBar; the code calls it by the
// minified names t and s, always with true, to show the Up button.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void t(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void s(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
