/*
 * Stand-in for stetho_realm's com.uphyca.stetho_realm.RealmInspectorModulesProvider: hands on
 * Stetho's default inspector modules. The in-memory Realm stand-in has no database file to show.
 */
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class RealmInspectorModulesProvider implements InspectorModulesProvider {

    private final Context context;

    private RealmInspectorModulesProvider(Context context) {
        this.context = context;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        return new Stetho.DefaultInspectorModulesBuilder(context).finish();
    }

    /**
     * This builder has no settings, unlike the library's builder, which offers options such as a
     * row limit before build.
     */
    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(context);
        }
    }
}
