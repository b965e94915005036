// Stand-in for the Crashlytics crash reporter, which can't be had here: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
