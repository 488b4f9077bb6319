/*
 * Wraps one private SharedPreferences file to give a debug flag and string values by key. Every
 * accessor catches all errors and falls back to a default, so callers never see exceptions. Writes
 * go through apply(), which persists asynchronously.
 */
package com.mg.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencias persistentes del motor.
 */
public final class MgPrefs {

    public static final String FILE = "mgengine";

    /** Clave del modo depuracion de la consola. */
    public static final String DEBUG = "debug";

    /** Clave de los ajustes (tweaks). */
    public static final String TWEAKS = "tweaks";

    private MgPrefs() {}

    public static SharedPreferences of(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Modo depuracion de la consola. */
    public static boolean debug(Context ctx) {
        // A missing key or any error reads as false.
        try { return of(ctx).getBoolean(DEBUG, false); }
        catch (Throwable t) { return false; }
    }

    public static void setDebug(Context ctx, boolean on) {
        try { of(ctx).edit().putBoolean(DEBUG, on).apply(); }
        catch (Throwable ignored) {}
    }

    /** Lee un texto guardado (cadena vacia si falta). */
    public static String get(Context ctx, String key) {
        // A null or empty key returns "" without opening the file. A stored empty string and a
        // missing key read the same.
        if (key == null || key.length() == 0) return "";
        try { return of(ctx).getString(key, ""); }
        catch (Throwable t) { return ""; }
    }

    /** Guarda un texto; null se guarda como cadena vacia. */
    public static void set(Context ctx, String key, String value) {
        // A null or empty key writes nothing.
        if (key == null || key.length() == 0) return;
        try { of(ctx).edit().putString(key, value == null ? "" : value).apply(); }
        catch (Throwable ignored) {}
    }
}
