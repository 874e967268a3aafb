/*
 * Holds the parsed state response that TBLiteManager.refreshState receives, with a code, message,
 * request id and a DataBean. Only code 0 is acted on. DataBean has one task section per put type,
 * and each section carries a coin URL and two flags. TBLiteManager stores the flags as a Pair of
 * (is_callback, is_reward) under the member's key for that put type.
 */
package com.elvenor.advlib.__remote__.business.tblite;

public class TBState {

    private int code;
    private int currentTime;
    private DataBean data;
    private String message;
    private String request_id;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    /**
     * xindeng serves put type 1 and cideng serves put type 2.
     */
    public static class DataBean {

        private CidengBean cideng;
        private XindengBean xindeng;

        /**
         * Returns a new empty bean when the section is absent, so callers never get null. Its
         * flags read false and its coin_url null, so a missing section counts as neither complete
         * nor rewarded, and addCoin returns early on the empty URL.
         */
        public CidengBean getCideng() {
            return cideng == null ? new CidengBean() : cideng;
        }

        public void setCideng(CidengBean cideng) {
            this.cideng = cideng;
        }

        public XindengBean getXindeng() {
            return xindeng == null ? new XindengBean() : xindeng;
        }

        public void setXindeng(XindengBean xindeng) {
            this.xindeng = xindeng;
        }

        public static class CidengBean {

            private String coin_url;
            /**
             * is_callback becomes Pair.first, which TBLiteManager reads as task complete, and
             * is_reward becomes Pair.second, which it reads as coin granted.
             */
            private boolean is_callback;
            private boolean is_reward;

            public String getCoin_url() {
                return coin_url;
            }

            public void setCoin_url(String coin_url) {
                this.coin_url = coin_url;
            }

            public boolean isIs_callback() {
                return is_callback;
            }

            public void setIs_callback(boolean is_callback) {
                this.is_callback = is_callback;
            }

            public boolean isIs_reward() {
                return is_reward;
            }

            public void setIs_reward(boolean is_reward) {
                this.is_reward = is_reward;
            }
        }

        /**
         * Same fields as CidengBean, stored under the first key for put type 1.
         */
        public static class XindengBean {

            private String coin_url;
            private boolean is_callback;
            private boolean is_reward;

            public String getCoin_url() {
                return coin_url;
            }

            public void setCoin_url(String coin_url) {
                this.coin_url = coin_url;
            }

            public boolean isIs_callback() {
                return is_callback;
            }

            public void setIs_callback(boolean is_callback) {
                this.is_callback = is_callback;
            }

            public boolean isIs_reward() {
                return is_reward;
            }

            public void setIs_reward(boolean is_reward) {
                this.is_reward = is_reward;
            }
        }
    }
}
