/*
 * Stand-in for the maker's protection library (com.gartalin.libs.Protect), which no registry
 * serves. It always refuses, so the check in PackageManager.onCreate stays in force.
 */
package com.gartalin.libs;

public class Protect {
    public static boolean verify() {
        return false;
    }
}
