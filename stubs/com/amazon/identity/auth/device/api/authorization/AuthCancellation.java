// Stand-in for Login with Amazon's cancellation.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
