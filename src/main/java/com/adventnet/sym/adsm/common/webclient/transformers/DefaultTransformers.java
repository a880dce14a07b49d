/*
 * Turns raw report values into display text for the default report columns. `renderCell` unpacks
 * the login id, export type, trim size and app id, handles null values, and passes the rest to
 * `getvalue`. `getvalue` branches on the column name: account expiry; status-like columns whose
 * value is a resource key; password and day-count columns; time columns held as file times, or as
 * plain long times for the app matching `GOOGLE_APPS_APPID`; and all other columns, which mostly
 * pass through. Export requests keep several values raw where screen output localizes or formats
 * them.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DefaultTransformers implements Transformers {

	@Override
	public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties,
			HashMap inputValues, boolean isExport) {
		Object finalValue = "";
		Long loginId = (Long)inputValues.get("LOGIN_ID");
		String exportType = (String)inputValues.get("EXPORT_TYPE");
		int defaultTrimSize = 30;

		if (value != null) {
			// `TRIM_SIZE` falls back to 30 and `IAMAPP_ID` to 0 when the attribute properties lack
			// them.
			int trimSize = (attributeProperties.get("TRIM_SIZE") != null) ? (Integer) attributeProperties.get("TRIM_SIZE") : defaultTrimSize;
			int iamAppId = 0;
			if (attributeProperties.get("IAMAPP_ID") != null) {
				iamAppId = (Integer) attributeProperties.get("IAMAPP_ID");
            }
			finalValue = getvalue(rb, columnName, value.toString(), trimSize, iamAppId, loginId, isExport, exportType);
		} else if(value == null && columnName.equalsIgnoreCase("BITLOCKER_STATUS")){
			finalValue = rb.getString("admp.reports.user.customized_column_values.Disabled");
		} else {
			finalValue="-";
		}
		return finalValue.toString();
	}

	private String getvalue(AdventNetResourceBundle rb, String columnName, String value, int trimSize, int iamAppId, Long loginId,
			boolean isExport, String exportType) {
		StringBuilder tdCellValue = new StringBuilder();
		String trimedValue = "";

		if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
			// "0" means the account never expires and becomes localized text; any other value is
			// parsed as a file time and formatted for the login.
			if (!value.equals("0")) {
				Long fileTime = Long.parseLong(value.toString());
				value = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId);
			} else {
				value = rb.getString("admp.reports.user.account_exp_date.never_expires");
			}
			trimedValue = value.toString();

		} else if (!columnName.equalsIgnoreCase("ACCOUNT_STATUS") && !columnName.equalsIgnoreCase("COMPUTER_STATUS")
				&& !columnName.equalsIgnoreCase("BITLOCKER_STATUS")
				&& !columnName.equalsIgnoreCase("GROUP_TYPE") && !columnName.equalsIgnoreCase("GROUP_SCOPE")) {

			if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")) {
				// On screen, "0" shows must-change-at-next-logon, "-1" shows never-expires, and
				// other numbers are formatted as dates, then localized. Exports keep the raw
				// number.
				if (!isExport) {
					if (!value.equals("0") && !value.equals("-1")) {
						Long time = Long.parseLong(value.toString());
						value = DateTimeUtil.formatDate(time, loginId);
					} else {
						if (value.equals("0")) {
							value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
						} else {
							value = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
						}
					}
					value = ClientUtil.getLocaledString(rb, value.toString());
					trimedValue = value.toString();
				} else {
					trimedValue = value;
				}
			} else if (columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {
				value = DateTimeUtil.getDaysToExpire(value.toString(), rb);
				value = ClientUtil.getLocaledString(rb, value.toString());
				trimedValue = value.toString();
			} else if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
				// Zero shows not-applicable, and other values become a day count through
				// `getNoOfDays`. A non-numeric value throws `NumberFormatException`.
				Long longObj = new Long(value.toString());
				value = rb.getString("admp.common.text.not_applicable");
				if (longObj.longValue() != 0) {
					value = new Long((DateTimeUtil.getNoOfDays(longObj))).toString();
				}
				trimedValue = value.toString();
			} else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {
				value = DateTimeUtil.getDaysSincePasswordSet(value.toString());
				value = ClientUtil.getLocaledString(rb, value.toString());
				trimedValue = value.toString();
			} else if (!columnName.equalsIgnoreCase("WHEN_CREATED") && !columnName.equalsIgnoreCase("WHEN_CHANGED")
					&& !columnName.equalsIgnoreCase("LAST_LOGON_TIME") && !columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP")
					&& !columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")
              && !columnName.equalsIgnoreCase("BAD_PASSWORD_TIME")
                        && !columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")
                        && !columnName.equalsIgnoreCase("PASSWORD_LAST_SET")
                        && !columnName.equalsIgnoreCase("CREATION_TIME")
                       && !columnName.equalsIgnoreCase("LAST_ACCESS_TIME") && !columnName.equalsIgnoreCase("LAST_WRITE_TIME")
                       && !columnName.equalsIgnoreCase("MODIFIED_TIME") && !columnName.equalsIgnoreCase("CREATED_ON")

                    && !columnName.equalsIgnoreCase("CHANGED_ON") && !columnName.equalsIgnoreCase("LOCK_OUT_TIME")
					&& !columnName.equalsIgnoreCase("O365_LAST_LOGON_TIME")
					&& !columnName.equalsIgnoreCase("O365_LAST_LOGOFF_TIME")) {

				// Reached by columns outside the time-column list above. Only these four columns
				// get special text; any other column passes through unchanged.
				if(columnName.equalsIgnoreCase("IS_SUSPENDED")) {
					if (value.equalsIgnoreCase("true")) {
						trimedValue = rb.getString("admp.reports.gapps.text.user_status_suspended");
                    } else {
						trimedValue = rb.getString("admp.reports.gapps.text.user_status_active");
                    }

                } else if(columnName.equalsIgnoreCase("CHANGEPASSWORDATNEXTLOGIN")) {
					if (value.equalsIgnoreCase("true")) {
						trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.true");
                    } else {
						trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.false");
					}
				} else if(columnName.equalsIgnoreCase("USAGE_LOCATION")) {
					value = O365MgmtHandlerUtil.getCountryName(value);
					trimedValue = value;
				} else if(columnName.equalsIgnoreCase("LOGON_HOURS")) {
					// "-" and the fixed pattern string both mean all days are permitted. A value
					// already equal to the localized all-days phrase is kept as is instead of
					// being decoded again. Any other value is decoded by `getLogonHoursAsString`,
					// which also receives the export type.
					if(value.equalsIgnoreCase("-") || value.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")) {
						trimedValue = rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted");
					} else if (!value.equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted"))) {
						trimedValue = ReportAttributesUtil.getLogonHoursAsString(value, rb, loginId, exportType);
					} else {
						trimedValue = value;
					}
				}
				else {
					trimedValue = value.toString();
				}
			} else if (!isExport) {
				// For time columns on screen, the app whose id equals `GOOGLE_APPS_APPID` stores
				// plain long times, formatted by `formatDate`. For `LAST_LOGON_TIME`, a value
				// equal to the calendar's 1970-01-01 midnight instant is shown as "-".
				if(iamAppId == FcLayoutConstants.GOOGLE_APPS_APPID) {
				     Long timeValue = Long.parseLong(value.toString());
					 value = DateTimeUtil.formatDate(timeValue, loginId);
					 if(columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(1970, 0, 1, 0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
						Long unixtime = calendar.getTimeInMillis();
						if(unixtime.equals(timeValue)) {
							value = "-";
						}
			          }

				} else if (!value.equals("0") && !value.equals("-")) {
					try {
						// Other sources store file times. A value that does not parse as a long is
						// shown unchanged instead of failing the cell.
						Long fileTime = Long.parseLong(value.toString());
						value = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
					}
					catch(NumberFormatException ex){
						value = value.toString();
					}
				}
				else if (columnName.equalsIgnoreCase("PASSWORD_LAST_SET")) {
					// A "0" or "-" in `PASSWORD_LAST_SET` shows must-change-at-next-logon; other
					// time columns keep "0" or "-" as they are.
					value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
				}
				trimedValue = value.toString();
			} else {
				// Exports format the Google-app times the same way as the screen, including the
				// 1970 `LAST_LOGON_TIME` check, but leave every other time value as its raw
				// number.
				if(iamAppId == FcLayoutConstants.GOOGLE_APPS_APPID) {
					Long timeValue = Long.parseLong(value.toString());
					trimedValue = DateTimeUtil.formatDate(timeValue, loginId);
					if(columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(1970, 0, 1, 0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
						Long unixtime = calendar.getTimeInMillis();
						if(unixtime.equals(timeValue)) {
							trimedValue = "-";
						}
					}

				}
				else {
				// Both paths yield the stored text, so "0" stays "0" in exports instead of
				// becoming a date or "-".
				if (!value.equals("0")) {
					trimedValue = value;
				} else {
					trimedValue = "0";
				}
			}
		}
		} else {
			// Reached only for `ACCOUNT_STATUS`, `COMPUTER_STATUS`, `BITLOCKER_STATUS`,
			// `GROUP_TYPE` and `GROUP_SCOPE`. Their stored value is used directly as a
			// resource-bundle key for the displayed text.
			trimedValue = rb.getString(value);
		}

		tdCellValue.append(trimedValue);
		return tdCellValue.toString();

	}
}
