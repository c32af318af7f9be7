package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model whose fields are private and filled by reflection, so the JSON names in the
 * annotations define the wire format.
 */
public final class ApiCommonMMobileNumberV3 {
        @SerializedName("access_token")
        private String accessToken;
        @SerializedName("bind_key")
        private String bindKey;
        @SerializedName("mobile_number")
        private String mobileNumber;
        @SerializedName("refresh_token")
        private String refreshToken;
        @SerializedName("profile_id")
        private String profileId;
        /**
         * Has no annotation, so Gson reads the key "valid". It is boxed, so an absent key leaves
         * it null instead of false.
         */
        private Boolean valid;

        public String getAccessToken() {
                return accessToken;
        }

        public String getBindKey() {
                return bindKey;
        }

        public String getMobileNumber() {
                return mobileNumber;
        }

        public String getProfileId() {
                return profileId;
        }

        public String getRefreshToken() {
                return refreshToken;
        }

        /**
         * Can return null; unboxing a missing value throws NullPointerException.
         */
        public Boolean getValid() {
                return valid;
        }

        /**
         * Setters return this so calls can be chained when an instance is built.
         */
        public ApiCommonMMobileNumberV3 setAccessToken(String accessToken) {
                this.accessToken = accessToken;
                return this;
        }

        public ApiCommonMMobileNumberV3 setBindKey(String bindKey) {
                this.bindKey = bindKey;
                return this;
        }

        public ApiCommonMMobileNumberV3 setMobileNumber(String mobileNumber) {
                this.mobileNumber = mobileNumber;
                return this;
        }

        public ApiCommonMMobileNumberV3 setProfileId(String profileId) {
                this.profileId = profileId;
                return this;
        }

        public ApiCommonMMobileNumberV3 setRefreshToken(String refreshToken) {
                this.refreshToken = refreshToken;
                return this;
        }

        public ApiCommonMMobileNumberV3 setValid(Boolean valid) {
                this.valid = valid;
                return this;
        }

        @Override
        public String toString() {
                return "ApiCommonMMobileNumberV3{" +
                        "accessToken='" + accessToken + '\'' +
                        ", bindKey='" + bindKey + '\'' +
                        ", mobileNumber='" + mobileNumber + '\'' +
                        ", refreshToken='" + refreshToken + '\'' +
                        ", profileId='" + profileId + '\'' +
                        ", valid=" + valid +
                        '}';
        }
}
