/*
 * Describes one TFA verification type: its id, name, implementation name and a client identifier
 * expression. The expression is parsed into a JSONObject that maps each phase name to an array of
 * phase objects. The two loading constructors fill the bean from an ADSCredentialTFAVerification
 * row and then parse, while the plain constructor does neither and leaves the parsed expression
 * null. Each phase object carries PHASE_TYPE, PATH, KEY and TRANSFORM_KEY, the fields
 * ADSCredentialTFAHandler.processServerResponse reads to copy a response value into a request.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSCredentialTFAType implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ADSCredentialTFAType.class.getName());

    Long tfaId;
    String tfaTypeName;
    String tfaVerifierImpl;
    String tfaClientIdentifierExpression;
    JSONObject parsedPhaseExpression;

    public Long getTFAId() {
        return tfaId;
    }

    public String getTFATypeName() {
        return tfaTypeName;
    }

    public String getTFAVerifierImpl() {
        return tfaVerifierImpl;
    }

    public String getTFAClientIdentifierExpression() {
        return tfaClientIdentifierExpression;
    }

    public JSONObject getParsedPhaseExpression() {
        return parsedPhaseExpression;
    }

    public ADSCredentialTFAType(Long tfaId, String tfaTypeName, String tfaVerifierImpl, String tfaClientIdentifierExpression) {
        this.tfaId = tfaId;
        this.tfaTypeName = tfaTypeName;
        this.tfaVerifierImpl = tfaVerifierImpl;
        this.tfaClientIdentifierExpression = tfaClientIdentifierExpression;
    }

    /**
     * Constructor to load TFA Type details by TFA id
     * @param tfaId TFA id
     * @param clientIdentifierExpression client identifier expression
     */
    public ADSCredentialTFAType(Long tfaId, String clientIdentifierExpression) {
        // Any failure, whether a missing row, a wrong column type or a bad expression, is logged
        // and rethrown as a RuntimeException carrying only the message, not the cause.
        try {
            Row tfaTypeRow = (Row) DBUtil.getRowFromTable("ADSCredentialTFAVerification", "TFA_AUTH_ID", tfaId);
            this.loadBeanDetails(tfaTypeRow);
            this.tfaClientIdentifierExpression = clientIdentifierExpression;
            this.parseClientIdentifierExp();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting TFA Type Row :: "+e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public ADSCredentialTFAType(Row row, String clientIdentifierExpression) {
        try {
            this.tfaClientIdentifierExpression = clientIdentifierExpression;
            this.loadBeanDetails(row);
            this.parseClientIdentifierExp();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while parsing client identifier expression :: "+e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * The casts assume TFA_AUTH_ID holds a Long and the other two columns hold Strings. The
     * expression field is left untouched, so the row constructor can set it first.
     */
    private void loadBeanDetails(Row tfaTypeRow) {
        this.tfaId = (Long) tfaTypeRow.get("TFA_AUTH_ID");
        this.tfaTypeName = (String) tfaTypeRow.get("TFA_AUTH_NAME");
        this.tfaVerifierImpl = (String) tfaTypeRow.get("TFA_AUTH_IMPL");
    }

    /**
     * Parse the client identifier expression
     */
    private void parseClientIdentifierExp() throws Exception {
        // With no expression, parsedPhaseExpression stays null.
        if(this.tfaClientIdentifierExpression == null) {
            return;
        }
        JSONObject phaseExpObject = new JSONObject();
        ADSCredentialTFAConstants.ADSTFAPhase phaseType = null;
        // The outer split on commas already leaves each piece without a comma, so the inner split
        // always gives one entry per piece.
        String[] phaseSplits = this.tfaClientIdentifierExpression.split(",");
        // Example: "{2:data.user:id:USER_ID},{2:data:token:TOKEN}" gives two pieces of phase 2,
        // SERVER_RESPONSE. The result is {SERVER_RESPONSE: [{PATH data.user, KEY id, TRANSFORM_KEY
        // USER_ID}, {PATH data, KEY token, TRANSFORM_KEY TOKEN}]}.
        for(String phase: phaseSplits) {
            phase = phase.replaceAll("[{}]", "");
            String[] phaseExpSplits = phase.split(",");
            JSONArray phaseObjectArray = new JSONArray();
            for(String phaseExpSplit: phaseExpSplits) {
                // Each entry needs at least four colon-separated fields, and extra ones are
                // ignored. Fewer fields throw ArrayIndexOutOfBoundsException, a non-numeric phase
                // throws NumberFormatException, and an unknown phase id throws the lookup's
                // Exception.
                String[] phaseExp = phaseExpSplit.split(":");
                phaseType = ADSCredentialTFAConstants.ADSTFAPhase.getTFAPhase(Integer.parseInt(phaseExp[0]));
                JSONObject phaseObject = new JSONObject();
                // PHASE_TYPE keeps the raw string, such as "2", not an integer.
                phaseObject.put(ADSCredentialTFAConstants.PHASE_TYPE, phaseExp[0]);
                phaseObject.put(ADSCredentialTFAConstants.PATH, phaseExp[1]);
                phaseObject.put(ADSCredentialTFAConstants.KEY, phaseExp[2]);
                phaseObject.put(ADSCredentialTFAConstants.TRANSFORM_KEY, phaseExp[3]);
                phaseObjectArray.put(phaseObject);
            }
            // A later piece with the same phase adds its entries to the earlier array under that name.
            JSONArray phaseEntries = phaseExpObject.optJSONArray(phaseType.getPhaseTypeName());
            if(phaseEntries == null) {
                phaseExpObject.put(phaseType.getPhaseTypeName(), phaseObjectArray);
            } else {
                for(int i = 0; i < phaseObjectArray.length(); i++) {
                    phaseEntries.put(phaseObjectArray.get(i));
                }
            }
        }
        // Set only after every piece parses, so a failure leaves the field untouched.
        this.parsedPhaseExpression = phaseExpObject;
    }
}
