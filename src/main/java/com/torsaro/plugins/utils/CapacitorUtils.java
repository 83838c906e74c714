/*
 * Declares an empty class that the plugin creates and keeps as its implementation object.
 */
package com.torsaro.plugins.utils;

public class CapacitorUtils {
}
