/*
 * Defines the supported game languages, each pairing an integer index with an upper-case language
 * code and region code that callers read through getters.
 */
package com.netease.mpay.oversea;

public class MpayConfig {

    public static enum GameLanguage {
        /**
         * Indexes run from 0 to 9 in declaration order, so each constant's index equals its
         * ordinal().
         */
        ZH_CN(0, "ZH", "CN"), ZH_HK(1, "ZH", "HK"), ZH_TW(2, "ZH", "TW"), EN(3, "EN", "US"), JA(4, "JA", "JP"), KO(5,
                "KO", "KR"), PT(6, "PT", "PT"), RU(7, "RU", "RU"), DE(8, "DE", "DE"), ES(9, "ES", "ES");

        private String language;
        private String region;
        private int index;

        GameLanguage(int index, String language, String region) {
            this.region = region;
            this.language = language;
            this.index = index;
        }

        public String getLanguage() {
            return this.language;
        }

        public String getRegion() {
            return this.region;
        }

        public int index() {
            return this.index;
        }
    }
}
