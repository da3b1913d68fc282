// Stand-in for the DMM OLG ID SDK's getOlgId progress step.
package com.dmm.android.sdk.olgid;

public enum DmmGetOlgIdProgress {
    GET_OLG_ID
}
