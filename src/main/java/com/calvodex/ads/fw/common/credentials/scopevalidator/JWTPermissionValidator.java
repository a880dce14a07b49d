/*
 * Checks an OAuth2 credential's access token against stored permission rules. It decodes the JWT
 * payload and, for each permission type, compares the array claim of that name with the names
 * stored in the DataObject. The rule for each type decides whether every stored name must be
 * present or only one. Any failure along the way, from a non-OAuth2 credential to an undecodable
 * token or a missing claim, is logged and yields false.
 */
package com.calvodex.ads.fw.common.credentials.scopevalidator;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class JWTPermissionValidator extends BasePermissionValidator {

    private static final Logger LOGGER = Logger.getLogger(JWTPermissionValidator.class.getName());

    @Override
    public Boolean validateCredentialPermissions(BaseCredential credential, DataObject permissionDO) {
        parsePermissionRule(permissionDO);

        boolean isPermissionsAvailable = Boolean.TRUE;

        try {
            // A credential that is not Oauth2Credentials throws ClassCastException here. A null
            // payload from a failed decode fails at the next getJSONArray call. Both land in the
            // catch and return false.
            JSONObject jwt = getDecodedTokenPayload(((Oauth2Credentials) credential).getAccessToken());

            for (int i = 0; i < this.permissionType.length(); i++) {
                JSONArray permissionArray = getPermissionList(this.permissionType.getString(i), permissionDO);
                JSONArray jwtArray = jwt.getJSONArray(this.permissionType.getString(i));

                // permissionRule is read at the same index as permissionType; a rule other than
                // ALL or ANY leaves the result unchanged, so that type passes.
                if (this.permissionRule.get(i).equals(CredentialConstants.PERMISSION_RULE.ALL)) {
                    isPermissionsAvailable = isPermissionsAvailable && checkEqualPermissions(permissionArray, jwtArray);
                } else if (this.permissionRule.get(i).equals(CredentialConstants.PERMISSION_RULE.ANY)) {
                    isPermissionsAvailable = isPermissionsAvailable && checkContainsAny(permissionArray, jwtArray);
                }

                if (!isPermissionsAvailable) {
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while validating credential permissions :: " + e.getMessage(), e);

            return false;
        }

        return isPermissionsAvailable;
    }

    /**
     *
     * @param tokenPayload Important payload data of JWT
     * @return decoded access token payload
     */
    private JSONObject getDecodedTokenPayload(String tokenPayload) {
        try {
            // Takes the middle of the three dot-separated JWT parts; the commons-codec decoder
            // accepts the URL-safe alphabet and the missing padding that JWT segments use.
            String token = tokenPayload.split("\\.")[1];

            String decodedString = new String(Base64.decodeBase64(token));

            return new JSONObject(decodedString);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while decoding JWT  :: " + e.getMessage(), e);

            return null;
        }
    }

    /**
     *
     * @param permissionArray JSONArray Scopes saved in database
     * @param jwtArray JSONArray Scopes parsed from Access Token
     * @return true if JWT contains all the scopes from permission array
     */
    private boolean checkEqualPermissions(JSONArray permissionArray, JSONArray jwtArray) {
        // Short-cuts before building sets: stored [read, write, admin] against token [read, write]
        // is false at once, while an empty stored list passes.
        if (permissionArray.length() > jwtArray.length()) {
            return false;
        }

        Set<Object> permissionSet = JSONUtil.jsonArrayToSet(permissionArray);

        Set<Object> jwtSet = JSONUtil.jsonArrayToSet(jwtArray);

        return jwtSet.containsAll(permissionSet);
    }

    /**
     *
     * @param permissionArray JSONArray Scopes saved in database
     * @param jwtArray JSONArray Scopes parsed from Access Token
     * @return true if JWT contains atleast one scope from permission array
     */
    private boolean checkContainsAny(JSONArray permissionArray, JSONArray jwtArray) {
        Set<Object> permissionSet = JSONUtil.jsonArrayToSet(permissionArray);

        Set<Object> jwtSet = JSONUtil.jsonArrayToSet(jwtArray);

        // Copies so retainAll does not change permissionSet. Stored [admin, read] against token
        // [read] keeps {read}, so the result is true; an empty stored list always gives false.
        Set<Object> commonElements = new HashSet<>(permissionSet);

        commonElements.retainAll(jwtSet);
        return ! commonElements.isEmpty();
    }
}
