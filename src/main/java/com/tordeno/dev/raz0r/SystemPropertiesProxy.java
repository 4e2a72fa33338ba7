/*
 * Stores one static Context, which each setContext call overwrites, so the last caller wins.
 */
package com.tordeno.dev.raz0r;

import android.content.Context;

/**
 * Holds the context that GLWGActivity hands over when it is created.
 */
public class SystemPropertiesProxy {
    private static Context context;

    public static void setContext(Context _context) {
        context = _context;
    }
}
