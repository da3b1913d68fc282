package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public class DataStructure {

    /**
     * Outcome of a background call: either data, or an error code with its ApiError.
     */
    public static class StInfo<T> {
        /**
         * Each of success and fail sets only its own fields, so a reused instance keeps stale ones
         * from the other.
         */
        public boolean success;
        public T data;
        public int errCode;
        public ApiError errData;

        /**
         * Returns this, so a background call can end with return new StInfo<T>().success(data).
         */
        public StInfo<T> success(T data) {
            this.success = true;
            this.data = data;
            return this;
        }

        public StInfo<T> fail(int errCode, ApiError errData) {
            this.success = false;
            this.errCode = errCode;
            this.errData = errData;
            return this;
        }
    }
}
