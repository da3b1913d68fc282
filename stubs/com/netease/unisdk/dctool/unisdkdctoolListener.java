// Stand-in for the dctool network-diagnosis callback.
package com.netease.unisdk.dctool;

public interface unisdkdctoolListener {
    void onUploadID(String id);
}
