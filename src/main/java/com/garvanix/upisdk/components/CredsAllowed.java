/*
 * Describes the credential types to capture, each with a type, subtype, data type and length. Gson
 * writes the list under the CredAllowed key, and CredentialsBuilder uses the result as the
 * controls string. The subtype constants are also the keys CredentialsBuilder matches in the
 * service's reply.
 */
package com.garvanix.upisdk.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CredsAllowed {

    /**
     * Always written as CredAllowed. Gson accepts the alternate names only when reading JSON.
     */
    @SerializedName(alternate = {"CredsAllowed", "Child"}, value = "CredAllowed")
    @Expose
    public ArrayList<Creds> creds;

    public static class Creds {
        @SerializedName(alternate = "CredsAllowedType", value = "type")
        @Expose
        private String type;

        @SerializedName(alternate = "CredsAllowedSubType", value = "subtype")
        @Expose
        private String subtype;

        @SerializedName(alternate = "CredsAllowedDType", value = "dType")
        @Expose
        private String dType;

        @SerializedName(alternate = "CredsAllowedDLength", value = "dLength")
        @Expose
        private String dLength;

        public Creds(String type, String subtype, String dType, String dLength) {
            this.type = type;
            this.subtype = subtype;
            this.dType = dType;
            this.dLength = dLength;
        }

        @Override
        public String toString() {
            return "Creds{" +
                    "type='" + type + '\'' +
                    ", subtype='" + subtype + '\'' +
                    ", dType='" + dType + '\'' +
                    ", dLength='" + dLength + '\'' +
                    '}';
        }

        public static String TYPE_PIN = "PIN";
        public static String TYPE_OTP = "OTP";

        /**
         * CredentialsBuilder compares these values with the control names in the returned
         * cred-blocks map to decide which block each entry is.
         */
        public static String SUBTYPE_MPIN = "MPIN";
        public static String SUBTYPE_NMPIN = "NMPIN";
        public static String SUBTYPE_SMS = "SMS";
        public static String SUBTYPE_ATMPIN = "ATMPIN";
    }
}
