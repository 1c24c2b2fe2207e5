/*
 * A channel listener that acts on each Common Schema log tagged with its own scope as the log is
 * prepared. It writes the scope's app name, version and locale into the app extension, the local
 * id into the user extension and, when e is set, the device id into the device extension. Each
 * null value is inherited from the nearest parent scope's configurator that has one.
 */
package com.microsoft.appcenter.analytics;

import android.provider.Settings;

import androidx.annotation.NonNull;

import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.one.AppExtension;
import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;
import com.microsoft.appcenter.ingestion.models.one.DeviceExtension;
import com.microsoft.appcenter.ingestion.models.one.UserExtension;

public class ScopePropertyConfigurator extends AbstractChannelListener {

    private final AnalyticsScope f;
    private String b;
    private String c;
    private String a;
    private boolean e;
    private String d;

    ScopePropertyConfigurator(AnalyticsScope scope) {
        new ScopeEventProperties();
        this.f = scope;
    }

    /**
     * These getters are private but are called on other instances in the ancestor loops, which
     * Java allows within one class.
     */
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
     * Tags are compared by reference, so a log tagged with a different scope of the same group
     * name is not matched.
     */
    private boolean l(@NonNull Log log) {
        // Only Common Schema logs tagged with this exact scope object are changed, and only while
        // this scope and all its ancestors are enabled.
        return (log instanceof CommonSchemaLog) && log.getTag() == f && f.i();
    }

    @Override
    public void onPreparingLog(@NonNull Log log, @NonNull String transmissionTargetToken) {
        if (!l(log)) {
            return;
        }

        /* Apply this scope's values, falling back to the nearest ancestor that has one. */
        CommonSchemaLog commonSchemaLog = (CommonSchemaLog) log;
        // The app, user and device parts are used without null checks, so a matching log must
        // arrive with all three extensions in place.
        AppExtension baseExt = commonSchemaLog.getExt().getApp();
        UserExtension userExt = commonSchemaLog.getExt().getUser();
        DeviceExtension deviceExt = commonSchemaLog.getExt().getDevice();
        // A null field means unset here. The value then comes from the nearest ancestor that has
        // one. If no ancestor has it, the log field is left as it was.
        if (a == null) {
            // The walk starts at the parent because this scope's own value is null here. With a
            // name set only on the root, a grandchild's log gets the root's name.
            for (AnalyticsScope currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentAppName = currentScope.f().i();
                if (currentAppName != null) {
                    baseExt.setName(currentAppName);
                    break;
                }
            }
        } else {
            // A value on this scope wins over any ancestor's value.
            baseExt.setName(a);
        }
        if (b == null) {
            for (AnalyticsScope currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentAppVersion = currentScope.f().j();
                if (currentAppVersion != null) {
                    baseExt.setVer(currentAppVersion);
                    break;
                }
            }
        } else {
            baseExt.setVer(b);
        }
        // Each of the four values is resolved separately, so the name may come from one ancestor
        // and the locale from another.
        if (c == null) {
            for (AnalyticsScope currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentAppLocale = currentScope.f().h();
                if (currentAppLocale != null) {
                    baseExt.setLocale(currentAppLocale);
                    break;
                }
            }
        } else {
            baseExt.setLocale(c);
        }
        // The local id goes into the user extension, not the base extension like the three values
        // above.
        if (d == null) {
            for (AnalyticsScope currentScope = f.b; currentScope != null; currentScope = currentScope.b) {
                String currentLocalId = currentScope.f().k();
                if (currentLocalId != null) {
                    userExt.setLocalId(currentLocalId);
                    break;
                }
            }
        } else {
            userExt.setLocalId(d);
        }
        // The device id is written only when e is set, with the prefix "a:". This needs h() to
        // have run on the scope so that f.d holds a context.
        if (e) {
            // ANDROID_ID is looked up again for every matching log; this class caches nothing.
            deviceExt.setLocalId("a:" + Settings.Secure.getString(f.d.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }
}
