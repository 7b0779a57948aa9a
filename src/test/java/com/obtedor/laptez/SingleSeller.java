/*
 * Robolectric shadow of Resources that overrides only getBoolean, sending every id except
 * R.bool.multiseller to the unshadowed method through the Real reflector interface.
 */
package com.obtedor.laptez;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A shop of one seller: R.bool.multiseller reads false, every other value as shipped. */
@Implements(Resources.class)
public class SingleSeller extends ShadowResources {
    @RealObject
    Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        // The && short-circuits, so multiseller never reaches the real lookup; @Direct is needed
        // because calling real.getBoolean would re-enter this shadow and recurse.
        return id != R.bool.multiseller && reflector(Real.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);
    }
}
