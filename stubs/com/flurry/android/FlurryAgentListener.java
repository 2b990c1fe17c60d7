// Stand-in for Flurry's FlurryAgentListener (analytics service not reachable here).
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
