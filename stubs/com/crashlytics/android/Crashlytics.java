package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no package registry serves. It is the
 * kit handed to the Fabric stand-in and does nothing.
 */
public class Crashlytics {
}
