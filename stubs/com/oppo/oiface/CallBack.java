// Stand-in for Oppo's oiface status callback.
package com.oppo.oiface;

public interface CallBack {
    void systemCallBack(String status);
}
