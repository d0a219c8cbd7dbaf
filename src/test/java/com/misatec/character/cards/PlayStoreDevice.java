/*
 * Registers one BillingServiceBinder on Robolectric's package manager and shadow application so
 * that the in-app billing bind intent, limited to com.android.vending, both resolves and binds to
 * that binder. Call install before opening any screen that binds, since the lookup and the bind
 * both happen then. The returned binder is the object the bound client talks to, so purchases a
 * test adds to it are the ones the app is told about.
 */
package com.misatec.character.cards;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BillingServiceBinder;

import org.robolectric.Shadows;

/**
 * The device's part: installs the store stand-in's billing service on Robolectric's simulated
 * device as com.android.vending's, so the app's billing client finds and binds it. Returns the
 * service, so a test can add a purchase (addPurchase) for it to report.
 */
public final class PlayStoreDevice {

    public static BillingServiceBinder install(Application application) {
        // Resolution is keyed by this intent, so its action and package must be the ones the
        // billing client queries with.
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        final ComponentName component =
                new ComponentName("com.android.vending", BillingServiceBinder.class.getName());

        // What BillingHelper looks up before binding: the first service for the intent, owned by
        // com.android.vending and named.
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        Shadows.shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);

        // BillingHelper binds the same intent with this component set.
        final BillingServiceBinder binder = new BillingServiceBinder();
        // The bind entry is keyed by a copy with the component set, since setComponent changes the
        // intent it is called on and the intent registered for resolution above must stay
        // package-only.
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(intent).setComponent(component), component, binder);
        // This is the same instance handed out on binding, so addPurchase calls made on it after
        // install still reach the client.
        return binder;
    }
}
