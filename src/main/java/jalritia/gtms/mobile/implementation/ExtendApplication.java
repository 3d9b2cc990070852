/*
 * When Android attaches the base context, this lets the superclass attach it first and then hands
 * this application to AppInitializer.initialize.
 */
package jalritia.gtms.mobile.implementation;

import android.content.Context;

import bootstrap.AppInitializer;

import m.client.android.library.core.common.MorpheusApplication;

public class ExtendApplication extends MorpheusApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        AppInitializer.initialize(this);
    }
}
