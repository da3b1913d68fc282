// Stand-in for the crash-hunter SDK's uploader; the upload to the crash server is the plain part: reports are kept in a list.
package com.netease.androidcrashhandler;

import java.util.ArrayList;
import java.util.List;

public class MyNetworkUtils {
    private final MyPostEntity defaultPostEntity = new MyPostEntity();
    public final List<MyPostEntity> posted = new ArrayList<>();

    public MyPostEntity getDefaultPostEntity() {
        return defaultPostEntity;
    }

    public void postScriptError(MyPostEntity entity) {
        entity.setParam("error_type", "SCRIPT");
        post(entity);
    }

    public void post(MyPostEntity entity) {
        posted.add(entity);
    }
}
