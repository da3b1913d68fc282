// Stand-in for LINE Game's init states.
package com.linecorp.lgcorelite.state;

public enum LGInitState {
    UNKNOWN(-1), SUCCESS(0);

    private final int code;

    LGInitState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
