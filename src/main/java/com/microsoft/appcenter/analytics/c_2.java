package com.microsoft.appcenter.analytics;

import android.provider.Settings;

import androidx.annotation.NonNull;

import o3.d_2;

import q3.e_2;
import q3.n_2;

public class c_2 extends g3.a_2 {

    private final a_2 f;
    private String b;
    private String c;
    private String a;
    private boolean e;
    private String d;

    c_2(a_2 scope) {
        new b_2();
        this.f = scope;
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

    private boolean l(@NonNull d_2 log) {
        // Only Common Schema logs tagged with this exact scope object are changed, and only while
        // this scope and all its ancestors are enabled.
        return (log instanceof q3.c_2) && log.getTag() == f && f.i();
    }

    @Override
    public void a(@NonNull d_2 log, @NonNull String transmissionTargetToken) {
        if (!l(log)) {
            return;
        }

        /* Apply this scope's values, falling back to the nearest ancestor that has one. */
        q3.c_2 commonSchemaLog = (q3.c_2) log;
        q3.a_2 baseExt = commonSchemaLog.s().m();
        n_2 userExt = commonSchemaLog.s().u();
        e_2 deviceExt = commonSchemaLog.s().n();
        // A null field means unset here. The value then comes from the nearest ancestor that has
        // one. If no ancestor has it, the log field is left as it was.
        if (a == null) {
            for (a_2 currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentSessionId = currentScope.f().i();
                if (currentSessionId != null) {
                    baseExt.s(currentSessionId);
                    break;
                }
            }
        } else {
            baseExt.s(a);
        }
        if (b == null) {
            for (a_2 currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentUserId = currentScope.f().j();
                if (currentUserId != null) {
                    baseExt.u(currentUserId);
                    break;
                }
            }
        } else {
            baseExt.u(b);
        }
        if (c == null) {
            for (a_2 currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentInstallId = currentScope.f().h();
                if (currentInstallId != null) {
                    baseExt.r(currentInstallId);
                    break;
                }
            }
        } else {
            baseExt.r(c);
        }
        // The local id goes into the user extension, not the base extension like the three values
        // above.
        if (d == null) {
            for (a_2 currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentLocalId = currentScope.f().k();
                if (currentLocalId != null) {
                    userExt.o(currentLocalId);
                    break;
                }
            }
        } else {
            userExt.o(d);
        }
        // The device id is written only when e is set, with the prefix "a:". This needs h() to
        // have run on the scope so that f.d holds a context.
        if (e) {
            deviceExt.n("a:" + Settings.Secure.getString(f.d.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }
}
