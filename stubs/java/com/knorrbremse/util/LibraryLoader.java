package com.knorrbremse.util;

/**
 * Stand-in for the framework's native library loader, which cannot be had here. Loads the native
 * library of the given name from java.library.path; a failure propagates to the caller.
 */
public class LibraryLoader {
    public static void load(String name) {
        System.loadLibrary(name);
    }
}
