package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a user notification. Every field is a boxed or reference type, so any key missing
 * from the JSON stays null.
 */
public final class ApiCommonMUserNotification {
        /**
         * Unannotated fields (cancellable, data, favourite, title, url) use their Java names as
         * JSON keys; renaming one changes the wire format.
         */
        private Boolean cancellable;
        @SerializedName("card_bg_color")
        private String cardBgColor;
        @SerializedName("cardholder_title")
        private String cardholderTitle;
        private String data;
        /**
         * Time, priority, position and version fields are Long; unboxing one the server omitted
         * throws NullPointerException.
         */
        @SerializedName("expiry_time")
        private Long expiryTime;
        private Boolean favourite;
        @SerializedName("from_time")
        private Long fromTime;
        @SerializedName("icon_url")
        private String iconUrl;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("long_desc")
        private String longDesc;
        @SerializedName("main_screen_priority")
        private Long mainScreenPriority;
        @SerializedName("max_app_version")
        private Long maxAppVersion;
        @SerializedName("notification_image_url")
        private String notificationImageUrl;
        @SerializedName("notification_info")
        private String notificationInfo;
        @SerializedName("notification_sub_type")
        private String notificationSubType;
        @SerializedName("notification_time")
        private Long notificationTime;
        @SerializedName("notification_type")
        private String notificationType;
        @SerializedName("notification_uuid")
        private String notificationUuid;
        @SerializedName("policy_type")
        private String policyType;
        @SerializedName("promotion_index")
        private Long promotionIndex;
        @SerializedName("promotion_position")
        private Long promotionPosition;
        @SerializedName("promotion_priority")
        private Long promotionPriority;
        @SerializedName("promotion_type")
        private String promotionType;
        @SerializedName("share_desc")
        private String shareDesc;
        @SerializedName("share_image_url")
        private String shareImageUrl;
        @SerializedName("short_desc")
        private String shortDesc;
        @SerializedName("show_notification")
        private Boolean showNotification;
        @SerializedName("show_on_main_screen")
        private Boolean showOnMainScreen;
        @SerializedName("silent_update")
        private Boolean silentUpdate;
        private String title;
        @SerializedName("to_time")
        private Long toTime;
        private String url;

        /**
         * Boolean getters can return null; compare against Boolean.TRUE instead of unboxing.
         */
        public Boolean getCancellable() {
            return cancellable;
        }

        public String getCardBgColor() {
            return cardBgColor;
        }

        public String getCardholderTitle() {
            return cardholderTitle;
        }

        public String getData() {
            return data;
        }

        public Long getExpiryTime() {
            return expiryTime;
        }

        public Boolean getFavourite() {
            return favourite;
        }

        public Long getFromTime() {
            return fromTime;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLongDesc() {
            return longDesc;
        }

        public Long getMainScreenPriority() {
            return mainScreenPriority;
        }

        public Long getMaxAppVersion() {
            return maxAppVersion;
        }

        public String getNotificationImageUrl() {
            return notificationImageUrl;
        }

        public String getNotificationInfo() {
            return notificationInfo;
        }

        public String getNotificationSubType() {
            return notificationSubType;
        }

        public Long getNotificationTime() {
            return notificationTime;
        }

        public String getNotificationType() {
            return notificationType;
        }

        public String getNotificationUuid() {
            return notificationUuid;
        }

        public String getPolicyType() {
            return policyType;
        }

        public Long getPromotionIndex() {
            return promotionIndex;
        }

        public Long getPromotionPosition() {
            return promotionPosition;
        }

        public Long getPromotionPriority() {
            return promotionPriority;
        }

        public String getPromotionType() {
            return promotionType;
        }

        public String getShareDesc() {
            return shareDesc;
        }

        public String getShareImageUrl() {
            return shareImageUrl;
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public Boolean getShowNotification() {
            return showNotification;
        }

        public Boolean getShowOnMainScreen() {
            return showOnMainScreen;
        }

        public Boolean getSilentUpdate() {
            return silentUpdate;
        }

        public String getTitle() {
            return title;
        }

        public Long getToTime() {
            return toTime;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Each setter returns this, so a notification can be built in one chained expression.
         */
        public ApiCommonMUserNotification setCancellable(Boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public ApiCommonMUserNotification setCardBgColor(String cardBgColor) {
            this.cardBgColor = cardBgColor;
            return this;
        }

        public ApiCommonMUserNotification setCardholderTitle(String cardholderTitle) {
            this.cardholderTitle = cardholderTitle;
            return this;
        }

        public ApiCommonMUserNotification setData(String data) {
            this.data = data;
            return this;
        }

        public ApiCommonMUserNotification setExpiryTime(Long expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        public ApiCommonMUserNotification setFavourite(Boolean favourite) {
            this.favourite = favourite;
            return this;
        }

        public ApiCommonMUserNotification setFromTime(Long fromTime) {
            this.fromTime = fromTime;
            return this;
        }

        public ApiCommonMUserNotification setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public ApiCommonMUserNotification setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ApiCommonMUserNotification setLongDesc(String longDesc) {
            this.longDesc = longDesc;
            return this;
        }

        public ApiCommonMUserNotification setMainScreenPriority(Long mainScreenPriority) {
            this.mainScreenPriority = mainScreenPriority;
            return this;
        }

        public ApiCommonMUserNotification setMaxAppVersion(Long maxAppVersion) {
            this.maxAppVersion = maxAppVersion;
            return this;
        }

        public ApiCommonMUserNotification setNotificationImageUrl(String notificationImageUrl) {
            this.notificationImageUrl = notificationImageUrl;
            return this;
        }

        public ApiCommonMUserNotification setNotificationInfo(String notificationInfo) {
            this.notificationInfo = notificationInfo;
            return this;
        }

        public ApiCommonMUserNotification setNotificationSubType(String notificationSubType) {
            this.notificationSubType = notificationSubType;
            return this;
        }

        public ApiCommonMUserNotification setNotificationTime(Long notificationTime) {
            this.notificationTime = notificationTime;
            return this;
        }

        public ApiCommonMUserNotification setNotificationType(String notificationType) {
            this.notificationType = notificationType;
            return this;
        }

        public ApiCommonMUserNotification setNotificationUuid(String notificationUuid) {
            this.notificationUuid = notificationUuid;
            return this;
        }

        public ApiCommonMUserNotification setPolicyType(String policyType) {
            this.policyType = policyType;
            return this;
        }

        public ApiCommonMUserNotification setPromotionIndex(Long promotionIndex) {
            this.promotionIndex = promotionIndex;
            return this;
        }

        public ApiCommonMUserNotification setPromotionPosition(Long promotionPosition) {
            this.promotionPosition = promotionPosition;
            return this;
        }

        public ApiCommonMUserNotification setPromotionPriority(Long promotionPriority) {
            this.promotionPriority = promotionPriority;
            return this;
        }

        public ApiCommonMUserNotification setPromotionType(String promotionType) {
            this.promotionType = promotionType;
            return this;
        }

        public ApiCommonMUserNotification setShareDesc(String shareDesc) {
            this.shareDesc = shareDesc;
            return this;
        }

        public ApiCommonMUserNotification setShareImageUrl(String shareImageUrl) {
            this.shareImageUrl = shareImageUrl;
            return this;
        }

        public ApiCommonMUserNotification setShortDesc(String shortDesc) {
            this.shortDesc = shortDesc;
            return this;
        }

        public ApiCommonMUserNotification setShowNotification(Boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public ApiCommonMUserNotification setShowOnMainScreen(Boolean showOnMainScreen) {
            this.showOnMainScreen = showOnMainScreen;
            return this;
        }

        public ApiCommonMUserNotification setSilentUpdate(Boolean silentUpdate) {
            this.silentUpdate = silentUpdate;
            return this;
        }

        public ApiCommonMUserNotification setTitle(String title) {
            this.title = title;
            return this;
        }

        public ApiCommonMUserNotification setToTime(Long toTime) {
            this.toTime = toTime;
            return this;
        }

        public ApiCommonMUserNotification setUrl(String url) {
            this.url = url;
            return this;
        }
}
