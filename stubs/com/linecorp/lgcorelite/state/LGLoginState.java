// Stand-in for LINE Game's login states.
package com.linecorp.lgcorelite.state;

public enum LGLoginState {
    SUCCESS(0), CANCEL(1), FAIL(2);

    private final int code;

    LGLoginState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
