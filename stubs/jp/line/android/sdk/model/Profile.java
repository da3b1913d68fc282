// Stand-in for the LINE SDK's (jp.line) profile model, as LINE Game's listener passes it.
package jp.line.android.sdk.model;

public class Profile {
}
