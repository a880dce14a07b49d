package com.calvodex.ads.fw.oauth.environment;

import java.util.Locale;

/**
 * An OAuth provider the product sends mail through: Microsoft 365 in one of its clouds, or
 * Google. It gives the provider's authorize and token endpoints (with {0} for the tenant where
 * the provider has one), the API base URL, the scope of mail access, the URL mail is sent to
 * (with {0} for the sender) and the class that builds the provider's mail requests.
 */
public class Environment {

    private static final String GRAPH_PROVIDER = "com.calvodex.ads.fw.mail.impl.dataprovider.ExchangeOnlineDataProvider";
    private static final String GMAIL_PROVIDER = "com.calvodex.ads.fw.mail.impl.dataprovider.GoogleMailDataProvider";

    private static final Environment AZURE = microsoft("AzureCloud", "https://login.microsoftonline.com/", "https://graph.microsoft.com",
            "https://outlook.office.com/SMTP.Send");
    private static final Environment AZURE_CHINA = microsoft("AzureChinaCloud", "https://login.partner.microsoftonline.cn/",
            "https://microsoftgraph.chinacloudapi.cn", "https://partner.outlook.cn/SMTP.Send");
    private static final Environment AZURE_GERMANY = microsoft("AzureGermanyCloud", "https://login.microsoftonline.de/",
            "https://graph.microsoft.de", "https://outlook.office.de/SMTP.Send");
    private static final Environment AZURE_US_GOVERNMENT = microsoft("AzureUSGovernment", "https://login.microsoftonline.us/",
            "https://graph.microsoft.us", "https://outlook.office365.us/SMTP.Send");
    private static final Environment GOOGLE = new Environment("Google", "https://accounts.google.com/o/oauth2/v2/auth",
            "https://oauth2.googleapis.com/token", "https://www.googleapis.com", "https://mail.google.com/",
            "https://gmail.googleapis.com/gmail/v1/users/{0}/messages/send", GMAIL_PROVIDER);

    private final String name;
    private final String loginUrl;
    private final String tokenUrl;
    private final String apiUrl;
    private final String mailScope;
    private final String mailApiUrl;
    private final String apiClass;

    private Environment(String name, String loginUrl, String tokenUrl, String apiUrl, String mailScope, String mailApiUrl, String apiClass) {
        this.name = name;
        this.loginUrl = loginUrl;
        this.tokenUrl = tokenUrl;
        this.apiUrl = apiUrl;
        this.mailScope = mailScope;
        this.mailApiUrl = mailApiUrl;
        this.apiClass = apiClass;
    }

    private static Environment microsoft(String name, String login, String graph, String smtpScope) {
        return new Environment(name, login + "{0}/oauth2/v2.0/authorize", login + "{0}/oauth2/v2.0/token", graph,
                "offline_access " + smtpScope, graph + "/v1.0/users/{0}/sendMail", GRAPH_PROVIDER);
    }

    /**
     * The provider of that name: "AzureCloud" (also "azureCloud", "Azure"), "AzureChinaCloud",
     * "AzureGermanyCloud", "AzureUSGovernment" or "Google" (also "Gmail"), without regard to
     * case; null for any other name.
     */
    public static Environment getEnvironment(String envName) {
        if (envName == null) {
            return null;
        }
        switch (envName.trim().toLowerCase(Locale.ENGLISH)) {
            case "azurecloud":
            case "azure":
                return AZURE;
            case "azurechinacloud":
                return AZURE_CHINA;
            case "azuregermanycloud":
                return AZURE_GERMANY;
            case "azureusgovernment":
                return AZURE_US_GOVERNMENT;
            case "google":
            case "gmail":
                return GOOGLE;
            default:
                return null;
        }
    }

    public String getName() {
        return name;
    }

    /** The authorize endpoint; a MessageFormat pattern, {0} being the tenant. */
    public String loginUrl() {
        return loginUrl;
    }

    /** The token endpoint; a MessageFormat pattern, {0} being the tenant. */
    public String tokenUrl() {
        return tokenUrl;
    }

    /** The API base URL, without a trailing slash. */
    public String apiUrl() {
        return apiUrl;
    }

    public String mailScope() {
        return mailScope;
    }

    /** The URL mail is sent to; a MessageFormat pattern, {0} being the sender's address. */
    public String mailApiUrl() {
        return mailApiUrl;
    }

    /** The class (an APIDataProviderInterface) that builds this provider's mail requests. */
    public String apiClassInstance() {
        return apiClass;
    }
}
