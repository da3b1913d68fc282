// Stand-in for the LINE SDK's (jp.line) user-list model, as LINE Game's listener passes it.
package jp.line.android.sdk.model;

public class Users {
}
