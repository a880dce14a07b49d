/*
 * Builds a name from a format template by copying literal text and replacing each %attribute%
 * placeholder with its resolved value through FormatUtil helpers, optionally removing umlauts
 * first.
 */
package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.struts.validator.DynaValidatorForm;

public class UserCreationFormatUtil {

    private static final String NAMING_FORMATS_TABLE = "ADSMFormats";

    public static String getFormattedName(String format,
            DynaValidatorForm dynaValidatorForm, String domainName,
            String logonName, ArrayList customAttribList)
    {
        return getFormattedName(format, dynaValidatorForm, domainName,
                logonName, customAttribList, false);
    }

    /**
     * When remUmlautAccent is true, the umlaut configurations are loaded once and applied to each
     * resolved value before its format actions run.
     */
    public static String getFormattedName(String format,
            DynaValidatorForm dynaValidatorForm, String domainName,
            String logonName, ArrayList customAttribList,
            boolean remUmlautAccent) {

        int prevIndex = 0;
        int index = format.indexOf("%");
        int length = format.length();
        Locale locale = null;
        StringBuffer value = new StringBuffer();
        DataObject umlautConfigObject = null;
        if (remUmlautAccent) {
            umlautConfigObject = FormatUtil.getUmlautConfigurationsDO();
        }
        while (index != -1) {
            int nextIndex = format.indexOf("%", index + 1);

            String prevStr = format.substring(prevIndex, index);
            prevStr = prevStr.replaceAll("\"", "");
            // A literal segment that is exactly [L] or [U] once quotes are removed is left out of
            // the result.
            if (!(prevStr.equals("[L]") || prevStr.equals("[U]"))) {
                value.append(prevStr);
            }
            if (nextIndex != -1) {

                String noOfLetters = "";
                noOfLetters = FormatUtil.getNoOfLetters(format, nextIndex,
                        length);
                String ldapName = format.substring(index + 1, nextIndex);

                String attribValue = FormatUtil.getAttributeValue(ldapName,
                        logonName, domainName, dynaValidatorForm,
                        new Hashtable(), customAttribList, "");
                // A locale placeholder sets the locale passed to applyFormatsToAttribute for this
                // and later placeholders.
                if (ldapName.equalsIgnoreCase("locale")) {
                    locale = FormatUtil.getLocale(noOfLetters, format,
                            nextIndex);
                }

                if (attribValue != null) {
                    if (remUmlautAccent) {
                        attribValue = FormatUtil.removeUmlautAccent(
                                attribValue, umlautConfigObject);
                    }
                    // applyFormatsToAttribute appends the formatted value and returns the index
                    // where the placeholder's format actions end, so scanning resumes after them.
                    nextIndex = FormatUtil.applyFormatsToAttribute(format,
                            attribValue, noOfLetters, nextIndex, value,
                            locale);
                } else {
                    // Unresolved attribute: keep the placeholder and skip its format actions
                    value.append(format.substring(index, nextIndex + 1));
                    String actions = FormatUtil.getFormatActionString(
                            format, nextIndex + 1);
                    nextIndex += actions.length();
                }
                prevIndex = nextIndex + 1;
                index = format.indexOf("%", nextIndex + 1);
            } else {
                // A % with no closing % is copied as text: for "a%b", "a" is appended, prevIndex
                // stays at the %, the loop ends, and "%b" is appended below, giving "a%b".
                prevIndex = index;
                index = nextIndex;
            }

        }
        String lastStr = format.substring(prevIndex);
        lastStr = lastStr.replaceAll("\"", "");
        if (!(lastStr.equals("[L]") || lastStr.equals("[U]"))) {
            value.append(lastStr);
        }
        return value.toString();
    }
}
