/*
 * Queries an LDAP server through JNDI and escapes strings for LDAP use. getLDAPValues opens a
 * context per call, either reads attributes of the entry at the provider URL or runs a search,
 * converts the results to JSON and closes the context. The escape helpers are independent: two add
 * a backslash before characters from caller-chosen lists, and ldapEscape rewrites filter
 * characters as hex escapes.
 */
package com.calvodex.ads.fw.ldap;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LDAP search and escaping helpers.
 */
public class LDAPUtil {

    /**
     * Returns a JSON array. In attribute mode it holds a single object for the entry named by the
     * empty name, and base, filterCondition and scope are ignored; in search mode it holds one
     * object per result with the first value of each requested attribute present.
     */
    public static JSONArray getLDAPValues(final String url, final int port, final Properties credentials, final String base, final String filterCondition,
            final String[] requiredValues, final boolean isAttributeSearch, final int scope) throws Exception {

        JSONArray result = new JSONArray();

        Hashtable env = new Hashtable();
        String factory = "com.sun.jndi.ldap.LdapCtxFactory";
        String ldapUrl = "LDAP://" + url;

        // A port of 0 adds no port to the URL, leaving the choice to the provider default.
        if (port != 0) {
            ldapUrl += ":" + port;
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.PROVIDER_URL, ldapUrl);

        if(credentials!=null) {
            // All three keys must be present once credentials are given: Hashtable rejects null
            // values, so a missing key throws NullPointerException.
            env.put(Context.SECURITY_AUTHENTICATION, credentials.getProperty("SECURITY_AUTHENTICATION"));
            env.put(Context.SECURITY_PRINCIPAL, credentials.getProperty("PRINCIPAL"));
            env.put(Context.SECURITY_CREDENTIALS, credentials.getProperty("PASSWORD"));
        }

        DirContext dctx = new InitialDirContext(env);

        if (isAttributeSearch) { // For querying the Object Attributes rather than searching.

            JSONObject jsonData = null;

            Attributes attributes = dctx.getAttributes("", requiredValues);

            for (String requiredValue : requiredValues) {

                // The object is created inside the loop so that an empty requiredValues yields an
                // empty array instead of one empty object.
                if (jsonData == null) {
                    jsonData = new JSONObject();
                }

                // An attribute the entry lacks is left out. Only its first value is kept, cast to
                // String.
                Attribute attribute = attributes.get(requiredValue);
                String data = attribute == null ? null : (String) attribute.get();

                jsonData.put(requiredValue, data);
            }

            if (jsonData != null) {
                result.put(jsonData);
            }
        } else { // Object Search

            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(requiredValues);
            // scope takes a SearchControls constant such as OBJECT_SCOPE, ONELEVEL_SCOPE or
            // SUBTREE_SCOPE.
            sc.setSearchScope(scope);

            NamingEnumeration results = dctx.search(base, filterCondition, sc);

            result = new JSONArray();

            while (results.hasMore()) {

                JSONObject jsonData = new JSONObject();

                SearchResult sr = (SearchResult) results.next();

                Attributes attrs = sr.getAttributes();

                for (final String field : requiredValues) {

                    Attribute attr = attrs.get(field);

                    // attrs.get returns null for an attribute the entry lacks; that field is left out.
                    if (attr != null) {
                        jsonData.put(field, attr.get());
                    }
                }

                // An entry with none of the requested attributes still adds an empty object, so
                // the array length equals the number of hits.
                result.put(jsonData);
            }
        }

        dctx.close();

        return result;
    }

    /**
     * Escapes only the slash, so a/b becomes a\/b; null input gives null.
     */
    public static String escapeDN(String string){
        String[] DN_ESCAPE_CHARECTERS = {"/"};
        if(string == null){
            return  null;
        }
        return escapeString(string, DN_ESCAPE_CHARECTERS);
    }

    /**
     * The backslash is listed first so that backslashes added for later characters are not
     * doubled; for example a,b becomes a\,b and a\b becomes a\\b.
     */
    public static String escapeUserName(String username){
        String[] usernameEscapeCharacter = {"\\","<",">","=",",",";","#","\"","+"};
        if(username == null){
            return  null;
        }
        return escapeString(username,usernameEscapeCharacter);
    }

    /**
     * Prefixes each occurrence of every listed character with a backslash using regular-expression
     * replaceAll. Characters in toBeEscapedChars are regex metacharacters, so they are quoted
     * before use as a pattern; other characters are used as patterns unchanged, so callers may
     * only pass characters that are literal in a regex or that appear in that set.
     */
    public static String escapeString(String string, String[] escapeChars){
        String escapedString = string;
        final String toBeEscapedChars = "|*?+[";
        //backslash should be escaped in the first iteration
        for(String escapeChar : escapeChars){
            if(escapedString.contains(escapeChar)){
                if(escapeChar.equalsIgnoreCase("\\")){
                    // The pattern matches one backslash and the replacement yields two, since both
                    // strings are escaped once for the regex and again for the Java literal.
                    escapedString = escapedString.replaceAll("\\\\","\\\\\\\\");
                }
                else{
                    if(toBeEscapedChars.contains(escapeChar)){
                        escapeChar = "\\"+escapeChar;
                    }
                    // In the replacement a doubled backslash means one literal backslash, so +
                    // becomes \+ in the output.
                    escapedString = escapedString.replaceAll(escapeChar,"\\\\"+escapeChar);
                }
            }
        }
        return escapedString;
    }

    /**
     * Replaces filter-special characters with a backslash and two hex digits, so a*(b) becomes
     * a\2a\28b\29; other characters, including non-ASCII ones, are copied as they are. A null
     * input throws NullPointerException.
     */
    public static String ldapEscape(String unescapedString) throws Exception {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < unescapedString.length(); ++i) {

            char curChar = unescapedString.charAt(i);

            switch (curChar) {
                case '\\':
                    sb.append("\\5c");
                    break;

                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;

                case '\0':
                    sb.append("\\00");
                    break;

                case '&':
                    sb.append("\\26");
                    break;

                case '$':
                    sb.append("\\24");
                    break;

                case '#':
                    sb.append("\\23");
                    break;

                default:
                    sb.append(curChar);
            }
        }

        return sb.toString();
    }
}
