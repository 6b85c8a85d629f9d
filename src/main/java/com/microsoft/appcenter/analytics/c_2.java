package com.microsoft.appcenter.analytics;

import android.provider.Settings;

import t3.d_2;

import v3.e_2;
import v3.n_2;

/**
 * Fills common schema fields of logs sent to its own target, taking each unset value from the
 * nearest ancestor that has one.
 */
public class c_2 extends l3.a_2 {
    /**
     * Indicates whether the Android ID should be included in the logs.
     */
    private boolean e;
    private String d;
    /**
     * Transmission target.
     */
    private final a_2 f;
    private String c;
    private String a;
    private String b;

    c_2(final a_2 target) {
        new b_2();
        this.f = target;
    }

    private String h() {
        return c;
    }

    private String i() {
        return a;
    }

    private String j() {
        return b;
    }

    private String k() {
        return d;
    }

    /**
     * Only common schema logs aimed at this very target, with the whole chain enabled, are
     * changed.
     */
    private boolean l(d_2 log) {
        return log instanceof v3.c_2 && log.e() == f && f.i();
    }

    @Override
    public void d(d_2 log, String containerId) {

        /* Check the log is to be sent to this target. */
        if (l(log)) {

            /* Start from parent when parent available. */
            a_2 target = f;

            /* Take existing common schema values. */
            v3.c_2 commonSchemaLog = (v3.c_2) log;
            v3.a_2 app = commonSchemaLog.t().n();
            n_2 user = commonSchemaLog.t().v();
            e_2 os = commonSchemaLog.t().o();

            /* Use this target's values, else the nearest parent's. */
            if (a == null) {
                // The search starts at the parent and stops at the first non-null value or at the
                // root; if no ancestor has one, the field stays as it was.
                do {
                    target = target.b;
                    if (target == null) {
                        break;
                    }
                    String value = target.f().i();
                    if (value != null) {
                        app.t(value);
                        break;
                    }
                } while (target != null);
            } else {
                app.t(a);
            }
            if (b == null) {
                // Restart from this target, since the previous search moved target; each field may
                // come from a different ancestor.
                target = f;
                do {
                    target = target.b;
                    if (target == null) {
                        break;
                    }
                    String value = target.f().j();
                    if (value != null) {
                        app.v(value);
                        break;
                    }
                } while (target != null);
            } else {
                app.v(b);
            }
            if (c == null) {
                target = f;
                do {
                    target = target.b;
                    if (target == null) {
                        break;
                    }
                    String value = target.f().h();
                    if (value != null) {
                        app.s(value);
                        break;
                    }
                } while (target != null);
            } else {
                app.s(c);
            }
            if (d == null) {
                target = f;
                do {
                    target = target.b;
                    if (target == null) {
                        break;
                    }
                    String value = target.f().k();
                    if (value != null) {
                        user.p(value);
                        break;
                    }
                } while (target != null);
            } else {
                user.p(d);
            }
            if (e) {
                // Needs the target's context, which is only set in its h call; the ID is written
                // with an "a:" prefix.
                os.o("a:" + Settings.Secure.getString(this.f.d.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

        }
    }

}
