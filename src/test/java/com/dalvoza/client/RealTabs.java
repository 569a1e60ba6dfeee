/*
 * Declares Robolectric shadows with no @Implementation methods for the tab classes, so every call
 * falls through to the framework's real code. It also declares one for SdkSandboxActivityAuthority
 * that always answers false. These shadows apply only in tests that register them with
 * Robolectric.
 */
package com.dalvoza.client;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that implement nothing, so the framework's own TabHost, TabActivity and ActivityGroup
 * run under Robolectric, and one that lets LocalActivityManager start the tab activities.
 */
public class RealTabs {
    /**
     * Extends ShadowViewGroup so that the shadow hierarchy matches TabHost's superclass chain.
     */
    @Implements(android.widget.TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(android.app.TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(android.app.ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    /**
     * Named by a string because the class is absent from the compile-time SDK. isInAndroidSdk set
     * to false tells Robolectric not to look for it there.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
