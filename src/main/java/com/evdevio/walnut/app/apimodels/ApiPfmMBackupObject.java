package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

public final class ApiPfmMBackupObject {
        /**
         * attrs, otype and uuid have no annotation, so their Java names are the JSON keys.
         */
        private String attrs;
        /**
         * Boxed, so an absent count stays null instead of 0.
         */
        @SerializedName("modify_count")
        private Long modifyCount;
        private String otype;
        private String uuid;

        public String getAttrs() {
                return attrs;
        }

        public Long getModifyCount() {
                return modifyCount;
        }

        public String getOtype() {
                return otype;
        }

        public String getUuid() {
                return uuid;
        }

        /**
         * Setters return this for chaining.
         */
        public ApiPfmMBackupObject setAttrs(String attrs) {
                this.attrs = attrs;
                return this;
        }

        public ApiPfmMBackupObject setModifyCount(Long modifyCount) {
                this.modifyCount = modifyCount;
                return this;
        }

        public ApiPfmMBackupObject setOtype(String otype) {
                this.otype = otype;
                return this;
        }

        public ApiPfmMBackupObject setUuid(String uuid) {
                this.uuid = uuid;
                return this;
        }
}
