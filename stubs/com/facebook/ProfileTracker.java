// Stand-in for the Facebook SDK's ProfileTracker (told when the current profile changes).
package com.facebook;

public abstract class ProfileTracker {
    /**
     * Never called here; the SDK calls it on each profile change.
     */
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
