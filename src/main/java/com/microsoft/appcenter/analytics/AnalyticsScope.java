/*
 * Models a tree of named scopes whose enabled state is read from shared preferences under a key
 * built from the group name. A scope counts as enabled only when it and every ancestor read true.
 * Each scope owns one ScopePropertyConfigurator. h() registers that configurator on the common
 * channel and stores the context it needs.
 */
package com.microsoft.appcenter.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.HashMap;

import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.channel.Channel;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.one.PartAUtils;
import com.microsoft.appcenter.utils.storage.SharedPreferencesManager;

/**
 * Analytics scope with a group name, an optional parent scope and its own listener for Common Schema logs.
 */
public class AnalyticsScope {

    /**
     * The listener for Common Schema logs.
     */
    private final ScopePropertyConfigurator c;

    /**
     * The group name of the scope.
     */
    private final String a;

    /**
     * The parent scope.
     */
    final AnalyticsScope b;

    /**
     * The application context.
     */
    Context d;

    /**
     * Create a scope.
     *
     * @param groupName the group name
     * @param parent the parent scope
     */
    AnalyticsScope(@NonNull String groupName, AnalyticsScope parent) {
        // The map is created and not stored, so it holds nothing for this scope.
        new HashMap<>();
        a = groupName;
        // A null parent makes this a root scope; c() then has no ancestors to check and returns
        // true.
        b = parent;
        // The listener keeps a reference back to this scope so it can match log tags and walk the
        // parent chain.
        c = new ScopePropertyConfigurator(this);
    }

    private static void b(@NonNull Log log) {
    }

    /**
     * Create a channel listener.
     *
     * @return the listener.
     */
    static Channel.Listener d() {
        // Each call creates a new listener object, so adding the result twice registers two
        // listeners.
        return new AbstractChannelListener() {

            @Override
            public void onPreparingLog(@NonNull Log log, @NonNull String eventName) {
                AnalyticsScope.b(log);
            }
        };
    }

    /**
     * Get the enabled preference key.
     *
     * @return the key.
     */
    @NonNull
    private String e() {
        // Apart from the part shared through Analytics, the key depends only on the group name, so
        // scopes with equal group names read the same stored flag.
        return Analytics.getInstance().getEnabledPreferenceKeyPrefix() + PartAUtils.getTargetKey(a);
    }

    /**
     * Checks the storage value of this scope's enabled state.
     *
     * @return The storage value of this scope's enabled state, or <code>true</code> if the state is not stored.
     * @see #i()
     */
    @WorkerThread
    private boolean j() {
        // A scope with no stored value counts as enabled.
        return SharedPreferencesManager.getBoolean(e(), true);
    }

    /**
     * Get the listener for Common Schema logs.
     *
     * @return the listener.
     */
    public ScopePropertyConfigurator f() {
        // Always the same object for this scope, because c is final. Child configurators read
        // their ancestors' values through it.
        return c;
    }

    /**
     * Get the group name of this scope.
     *
     * @return the group name.
     */
    String g() {
        return a;
    }

    /**
     * Attach to the common channel.
     *
     * @param context the application context.
     * @param channel the common channel.
     */
    @WorkerThread
    void h(Context context, Channel channel) {
        // The context must be set before the listener handles logs that need the device id,
        // because it reads d from this scope.
        this.d = context;
        // This addListener call is what connects the configurator, so it receives no logs from
        // this channel until h() runs.
        channel.addListener(c);
    }

    /**
     * Checks whether this scope is enabled.
     * <p>
     * A scope is enabled if itself and all its ancestors are enabled.
     *
     * @return <code>true</code> if this scope is enabled.
     */
    @WorkerThread
    boolean i() {
        // A disabled ancestor disables this scope even when its own stored value is true.
        return c() && j();
    }

    /**
     * Check if all the ancestors are enabled.
     *
     * @return <code>true</code> if all are enabled.
     */
    @WorkerThread
    private boolean c() {
        // Walks parent links up to the root and stops at the first disabled ancestor. This scope
        // itself is checked separately in i().
        for (AnalyticsScope currentScope = b; currentScope != null; currentScope = currentScope.b) {
            // Each ancestor reads its own key, so disabling a parent group stops its children even
            // when their stored values are true. For a chain root, parent, this, the loop reads
            // two keys.
            if (!currentScope.j()) {
                return false;
            }
        }
        // Reached only when every ancestor read true, where a missing value counts as true.
        return true;
    }
}
