package com.microsoft.appcenter.analytics;

import android.content.Context;

import java.util.HashMap;

import t3.d_2;

import v3.k_2;

/**
 * Transmission target keyed by a token; targets form a chain through the parent in b.
 */
public class a_2 {
    private final String a;
    final a_2 b;
    private final c_2 c;
    Context d;

    a_2(String token, a_2 parent) {
        new HashMap<>();
        this.a = token;
        this.b = parent;
        this.c = new c_2(this);
    }

    static l3.b_2.b_3 d() {
        return new l3.a_2() {
            @Override
            public void d(final d_2 log, final String containerId) {
                a_2.b(log);
            }
        };
    }

    private static void b(d_2 log) {
    }

    public c_2 f() {
        return c;
    }

    String g() {
        return a;
    }

    void h(Context context, l3.b_2 channel) {
        this.d = context;
        channel.r(c);
    }

    /**
     * Enabled only if this target and every ancestor up to the root are enabled.
     */
    boolean i() {
        return c() && j();
    }

    private boolean c() {
        a_2 target = b;
        while (target != null) {
            if (!target.j()) {
                return false;
            }
            target = target.b;
        }
        return true;
    }

    private boolean j() {
        String enabledKey = e();
        return c4.d_2.a(enabledKey, true);
    }

    /**
     * Each token gets its own key: the Analytics prefix followed by k_2.b of the token.
     */
    private String e() {
        return Analytics.getInstance().H() + k_2.b(a);
    }
}
