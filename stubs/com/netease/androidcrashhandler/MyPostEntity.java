// Stand-in for the crash-hunter SDK's report: parameters and attached files.
package com.netease.androidcrashhandler;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyPostEntity {
    private final Map<String, Object> params = new HashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public MyPostEntity() {
    }

    public MyPostEntity(MyPostEntity other) {
        params.putAll(other.params);
        files.putAll(other.files);
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setFile(File file, String name, String mimeType) {
        files.put(name, file);
    }

    public void setFile(String path, String name, String mimeType) {
        setFile(new File(path), name, mimeType);
    }

    /** Attached files by the name they are sent under. */
    public Map<String, File> getFiles() {
        return files;
    }
}
