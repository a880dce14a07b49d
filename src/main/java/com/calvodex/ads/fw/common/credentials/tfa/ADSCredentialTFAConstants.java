/*
 * Holds the key names used in parsed TFA phase objects and two enums that map stored integer ids
 * to TFA phases and to TFA request statuses. Each enum builds a static id-to-constant map once
 * when it loads. Each also offers a lookup that throws on an unknown id.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

import java.util.HashMap;
import java.util.Map;

public class ADSCredentialTFAConstants {

    /**
     * Keys of each phase object that ADSCredentialTFAType builds from a client identifier
     * expression and that ADSCredentialTFAHandler reads back when copying response values into a
     * request.
     */
    public static final String PHASE_TYPE = "PHASE_TYPE";
    public static final String PATH = "PATH";
    public static final String KEY = "KEY";
    public static final String TRANSFORM_KEY = "TRANSFORM_KEY";

    public enum ADSTFAPhase {
        TFA_REQUEST(0, "TFA_REQUEST"),
        TFA_RESPONSE(1, "TFA_RESPONSE"),
        SERVER_RESPONSE(2, "SERVER_RESPONSE");

        private final Integer phaseType;
        private final String phaseTypeName;
        /**
         * Filled in the static block below, which runs after all constants exist, so every id from
         * 0 to 2 is present before any lookup.
         */
        private static final Map<Integer,ADSTFAPhase> LOOKUP = new HashMap<>();

        static {
            for (ADSTFAPhase tfaPhase: ADSTFAPhase.values()) {
                LOOKUP.put(tfaPhase.getPhaseType(), tfaPhase);
            }
        }

        ADSTFAPhase (Integer phaseType, String phaseTypeName) {
            this.phaseType = phaseType;
            this.phaseTypeName = phaseTypeName;
        }

        public Integer getPhaseType() {
            return phaseType;
        }

        public String getPhaseTypeName() {
            return phaseTypeName;
        }

        /**
         * Ids outside 0 to 2, such as 3 or null, throw a checked Exception instead of returning
         * null.
         */
        public static ADSTFAPhase getTFAPhase(Integer tfaPhaseId) throws Exception
        {
            ADSTFAPhase tfaPhase = LOOKUP.get(tfaPhaseId);
            if(tfaPhase == null){
                throw new Exception("No Phase found");
            }
            return tfaPhase;
        }

        public String toString(){
            return this.getPhaseTypeName();
        }
    }

    public enum ADSTFAStatus {
        PENDING(0, "PENDING"),
        SUCCESS(1, "SUCCESS"),
        FAILURE(2, "FAILURE");

        private final Integer tfaStatus;
        private final String tfaStatusName;
        private static final Map<Integer,ADSTFAStatus> LOOKUP = new HashMap<>();

        static {
            for (ADSTFAStatus tfaStatus: ADSTFAStatus.values()) {
                LOOKUP.put(tfaStatus.getTfaStatus(), tfaStatus);
            }
        }

        ADSTFAStatus (Integer tfaStatus, String tfaStatusName) {
            this.tfaStatus = tfaStatus;
            this.tfaStatusName = tfaStatusName;
        }

        public Integer getTfaStatus() {
            return tfaStatus;
        }

        public String getTfaStatusName() {
            return tfaStatusName;
        }

        /**
         * Looks up a status by its integer id despite the method name; for example 1 gives SUCCESS
         * and 5 throws.
         */
        public static ADSTFAStatus getOAuthType(Integer oauthType) throws Exception
        {
            ADSTFAStatus adstfaStatus = LOOKUP.get(oauthType);
            if(adstfaStatus == null){
                throw new Exception("No Status found");
            }
            return adstfaStatus;
        }

        public String toString(){
            return this.getTfaStatusName();
        }
    }

}
