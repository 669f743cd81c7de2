package com.evrerel.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs for the screen. Robolectric's ShadowActivity keeps a map of
 * its own instead: it prepares a dialog only when it creates it, removeDialog leaves the
 * dialog up, and no dialog is shown again after a rotation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, activity).showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }
}
