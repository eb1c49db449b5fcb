package com.gartalin.PackageManager;

import com.gartalin.libs.Protect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets the tests begin behind the protection check, which the stand-in always refuses. */
@Implements(Protect.class)
public class ShadowProtect {
    @Implementation
    public static boolean verify() {
        return true;
    }
}
