// Stand-in for the Facebook SDK's Profile (the signed-in user's public profile).
package com.facebook;

/**
 * Empty here, unlike the SDK's Profile with name and id getters.
 */
public final class Profile {
}
