/*
 * UDUser stores a user attribute as a zuid, an AAA user id and an email, filled from
 * UDUserInfoUtil lookups. setValue resolves input as a zuid, and setRestValue resolves it as an
 * AAA id. Both map zero to a default user and throw ADSException when the lookup finds nothing.
 * getValue returns the zuid, getRestValue returns the AAA id as text, and getDisplayValue returns
 * the email.
 */
package com.calvodex.wsmfw.apf.directory.ud.attributes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFInteger;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.directory.ud.UDUserInfoUtil;

import org.json.JSONObject;

public class UDUser extends APFInteger {
	
	Long zuid;
	Long aaaUserId;
	String email;
	
	@Override
	public Long setValue(Object value) {
		// Null or blank input returns null and leaves the stored fields unchanged, whereas
		// setRestValue resets them to the default user.
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		if (value instanceof String) {
			// "0" selects the default user: zuid 0, no AAA id and email "-".
			if (value.equals(ZERO_STRING)) {
				setDefaultUDUserInfo();
				return null;
			}
			// Non-numeric text makes Long.parseLong throw NumberFormatException, which this method
			// does not catch.
			JSONObject userInfo = UDUserInfoUtil.getUserInfoForZuid(Long.parseLong((String) value));
			if (userInfo == null) {
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_user_id_error_msg");
			}
			this.setUDUserInfo(userInfo);
		} else if (value instanceof Number) {
			Long userId = ((Number) value).longValue();
			if (userId.equals(0L)) {
				setDefaultUDUserInfo();
				return null;
			}
			JSONObject userInfo = UDUserInfoUtil.getUserInfoForZuid(userId);
			if (userInfo == null) {
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_user_id_error_msg");
			}
			this.setUDUserInfo(userInfo);
		}
		// Input that is neither String nor Number falls through with fields unchanged, so the
		// previous zuid is returned.
		return this.getValue();
	}
	
	@Override
	public Long getValue() {
		return zuid;
	}
	
	@Override
	public String getDisplayValue() {
		if (email == null) {
			return "-";
		}
		return email;
	}
	
	@Override
	public Object setRestValue(Object value) {
		try {
			if (value == null || value.equals(JSONObject.NULL)) {
				setDefaultUDUserInfo();
				return this.getValue();
			} else if (value instanceof String) {
				// Both "0" and "  " reset to the default user, after which getValue returns 0L.
				if (value.equals(ZERO_STRING) || ((String) value).trim().isEmpty()) {
					setDefaultUDUserInfo();
					return this.getValue();
				}
				JSONObject userInfo = UDUserInfoUtil.getUserInfoForAAAId(Long.parseLong((String) value));
				if (userInfo == null) {
					throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_user_id_error_msg");
				}
				this.setUDUserInfo(userInfo);
			} else if (value instanceof Number) {
				Long userId = ((Number) value).longValue();
				if (userId.equals(0L)) {
					setDefaultUDUserInfo();
					return this.getValue();
				}
				JSONObject userInfo = UDUserInfoUtil.getUserInfoForAAAId(userId);
				if (userInfo == null) {
					throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_user_id_error_msg");
				}
				this.setUDUserInfo(userInfo);
			} else {
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
			}
		} catch (NumberFormatException ex) {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
		return this.getValue();
	}
	
	@Override
	public Object getRestValue() {
		// After a default reset aaaUserId is null, so the REST value is "".
		if (aaaUserId == null) {
			return "";
		}
		return aaaUserId.toString();
	}
	
	@Override
	public Long getResetValue() {
		return 0L;
	}
	
	private void setUDUserInfo(JSONObject userinfo) {
		// optLong yields 0 when a key is absent, so a missing id is stored as 0 rather than null.
		this.zuid = userinfo.optLong("zuid");
		this.aaaUserId = userinfo.optLong("aaaUserId");
		this.email = userinfo.optString("email");
	}
	
	private void setDefaultUDUserInfo() {
		this.zuid = 0L;
		this.aaaUserId = null;
		this.email = "-";
	}
	
	private static final String ZERO_STRING = "0";
}
