// Stand-in for the Facebook SDK's ShareContent, the base of the contents a share dialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
}
