/*
 * Holds one Environment per cloud. Each one maps fixed endpoint keys such as LOGIN or MS_GRAPH to
 * base URLs and returns them through one accessor per key. The static block runs loadEnvironment
 * once with the tenant configuration JSON. That method starts from built-in URL tables, lets the
 * JSON override or add entries, then creates the four static instances. Callers get an instance
 * from a cloud name with getEnvironmentName, or from a stored numeric id by going through
 * getEnvNamefromId first. getEquivalentEndpointFor turns a global-cloud URL into the matching URL
 * of another cloud by a reverse lookup in the bidirectional map.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;

import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class Environment
{
    /**
     * Set only by loadEnvironment, which the static block runs when the class is initialised, so
     * all four are assigned before outside code can read them; calling loadEnvironment again
     * replaces all four.
     */
    public static Environment azure;//azure cloud

    public static Environment azureGermany;

    public static Environment azureChina;

    public static Environment azureUsGovernment;

    static
    {
        // A null result is accepted; loadEnvironment then uses only the built-in tables.
        JSONObject azureEnvs = AzureADTenantConfiguration.loadAzureEnvironments();
        loadEnvironment(azureEnvs);
    }

    private String environmentName;
    /**
     * Bidirectional so getEquivalentEndpointFor can go from a URL back to its key; a bidi map
     * keeps values unique, so putting a URL already held under another key removes that other key.
     */
    private DualHashBidiMap<String,String> endpoints;

    public Environment(String environmentName,DualHashBidiMap<String,String> endpoints)
    {
        this.environmentName=environmentName;
        this.endpoints=endpoints;
    }


    public static Environment getEnvironmentName(String env)
    {
        // A null name makes this switch throw NullPointerException; any name that does not match
        // exactly, including a different letter case, falls back to the global cloud.
        switch (env)
        {
            case "AzureCloud":
                return azure;
            case "AzureChinaCloud":
                return azureChina;
            case "AzureGermanyCloud":
                return azureGermany;
            case "AzureUSGovernment":
                return azureUsGovernment;
            default:
                return azure;
        }
    }

    /**
     * Name of the cloud stored as an AZURE_ENVIRONMENT id: 1 China, 2 Germany, 3 US Government, any
     * other id the global cloud.
     */
    public static String getEnvNamefromId(int envId)
    {
        switch (envId)
        {
            case 1:
                return "AzureChinaCloud";
            case 2:
                return "AzureGermanyCloud";
            case 3:
                return "AzureUSGovernment";
            default:
                return "AzureCloud";
        }
    }

    public String getEnvironmentName()
    {
        return environmentName;
    }

    /*
    *LOGIN url for this environment
     */
    public String loginUrl()
    {
        // Each accessor returns null when its key is absent from this environment's map.
        return endpoints.get("LOGIN");
    }


    /*
     *Azure AD Endpoints for this environment
     */
    public String azureAD()
    {
        return endpoints.get("AZURE_AD");
    }


    /*
     *Microsoft Graph Endpoint for this environment
     */
    public String msGraph()
    {
        return endpoints.get("MS_GRAPH");
    }


    /*
     *SharePoint Endpoints for this environment
     */
    public String sharePoint()
    {
       // The returned value is a template with a {0} placeholder that the caller must fill before
       // use.
       return endpoints.get("SHAREPOINT_ENDPOINT");
    }


    /*
     *Portal Endpoints for this environment
     */
    public String portalEndpoint()
    {
        return endpoints.get("PORTAL_ENDPOINT");
    }


    /*
     *Management Endpoints for this environment
     */
    public String managementEndpoint()
    {
        return endpoints.get("MANAGEMENT_ENDPOINT");
    }


    /*
     *Azure Token Provider Endpoints for this environment
     */
    public String tokenProvider()
    {
       return endpoints.get("TOKEN_PROVIDER");
    }


    /*
     *Exchange Remote Powershell Endpoints for this environment
     */
    public String exoRPSEndpoint()
    {
        return endpoints.get("EXO_RPS_ENDPOINT");
    }

    /*
     *Exchange Remote Powershell Connection URI for this environment
     */
    public String exoRPSConnectionURI()
    {
       return endpoints.get("EXO_RPS_CONNECTION_URI");
    }

    /**
     * Fresh tables are built on every call, so overrides from an earlier call are not carried
     * over.
     */
    public static void loadEnvironment(JSONObject obj) {
        DualHashBidiMap<String, String> azureCloudMap = new DualHashBidiMap<String, String>() {
            {
                put("LOGIN", "https://login.microsoftonline.com/");//global
                put("AZURE_AD", "https://graph.windows.net/");//global
                put("MS_GRAPH", "https://graph.microsoft.com/");//global
                put("PORTAL_ENDPOINT", "https://portal.office.com/");//global
                put("MANAGEMENT_ENDPOINT", "https://manage.office.com/");// Azure  Global
                put("TOKEN_PROVIDER", "https://login.microsoftonline.com/common/oauth2/v2.0/token");//global
                put("EXO_RPS_ENDPOINT", "https://outlook.office365.com/");//global
                put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.com/powershell-liveid/");
                put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.com/");//global
            }
        };

        DualHashBidiMap<String, String> azureGermanyMap = new DualHashBidiMap<String, String>() {{
            put("LOGIN", "https://login.microsoftonline.de/");//germany
            put("AZURE_AD", "https://graph.cloudapi.de/");//germany
            put("MS_GRAPH", "https://graph.microsoft.de/");//germany
            put("PORTAL_ENDPOINT", "https://portal.office.de/");//germany
            put("MANAGEMENT_ENDPOINT", "https://manage.office.de/");//germany
            put("TOKEN_PROVIDER", "https://login.microsoftonline.de/common/oauth2/v2.0/token");//germany
            put("EXO_RPS_ENDPOINT", "https://outlook.office.de/");//germany
            put("EXO_RPS_CONNECTION_URI", "https://outlook.office.de/powershell-liveid/");//germany
            put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.de/");//germany
        }};

        DualHashBidiMap<String, String> azureChinaMap = new DualHashBidiMap<String, String>() {{
            put("LOGIN", "https://login.partner.microsoftonline.cn/");//china
            put("AZURE_AD", "https://graph.chinacloudapi.cn/");//china
            put("MS_GRAPH", "https://microsoftgraph.chinacloudapi.cn/");//china
            put("PORTAL_ENDPOINT", "https://portal.azure.cn/"); //china
            put("MANAGEMENT_ENDPOINT", "https://manage.office365.cn/");//china
            put("TOKEN_PROVIDER", "https://login.partner.microsoftonline.cn/common/oauth2/v2.0/token");//china
            put("EXO_RPS_ENDPOINT", "https://partner.outlook.cn/");//china
            put("EXO_RPS_CONNECTION_URI", "https://partner.outlook.cn/PowerShell/");//china
            put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.cn/");//china
        }};

        DualHashBidiMap<String, String> azureUSMap = new DualHashBidiMap<String, String>() {{
            put("LOGIN", "https://login.microsoftonline.us/");//us government
            put("AZURE_AD", "https://graph.windows.net/");
            put("MS_GRAPH", "https://graph.microsoft.us/");
            put("PORTAL_ENDPOINT", "https://portal.azure.us/");
            put("MANAGEMENT_ENDPOINT", "https://manage.office365.us/");//us government
            put("TOKEN_PROVIDER", "https://login.microsoftonline.us/common/oauth2/v2.0/token");//us government
            put("EXO_RPS_ENDPOINT", "https://outlook.office365.us/");//us government
            put("EXO_RPS_CONNECTION_URI", "https://outlook.office365.us/powershell-liveid/");//us government
            put("SHAREPOINT_ENDPOINT", "https://{0}.sharepoint.us/");//us government
        }};

        // The expected shape is an object keyed by cloud name, each value an object of endpoint
        // key to URL; for example {"AzureChinaCloud":{"LOGIN":"..."}} replaces only China's LOGIN,
        // and an unrecognised cloud name edits the global table.
        if(obj != null)
        {
            // If parsing fails partway, overrides read before the failure stay applied, the rest
            // keep built-in values, and the exception is only logged, so the instances below are
            // still created.
            try {
                Iterator<String> envs = obj.keys();
                while (envs.hasNext()) {
                    String env = envs.next();
                    DualHashBidiMap<String, String> map;
                    switch (env) {
                        case "AzureChinaCloud":
                            map = azureChinaMap;
                            break;
                        case "AzureGermanyCloud":
                            map = azureGermanyMap;
                            break;
                        case "AzureUSGovernment":
                            map = azureUSMap;
                            break;
                        default:
                            map = azureCloudMap;
                    }

                    JSONObject envEndpoints = obj.getJSONObject(env);
                    Iterator<String> endpoints = envEndpoints.keys();
                    while (endpoints.hasNext()) {
                        String endpoint = endpoints.next();
                        // An existing key is overwritten and a new key is added.
                        map.put(endpoint, envEndpoints.optString(endpoint, null));
                    }
                }
            } catch (Exception ex) {
                CommonConstants.logger.log(Level.INFO, "", ex);
            }
        }
        // Instances are created after the overrides so they see the merged tables.
        azure = new Environment("AzureCloud", azureCloudMap);
        azureGermany = new Environment("AzureGermanyCloud", azureGermanyMap);
        azureChina = new Environment("AzureChinaCloud", azureChinaMap);
        azureUsGovernment = new Environment("AzureUSGovernment", azureUSMap);
    }

    /**
     * Only an exact match against a global-cloud value is translated. For example, with
     * "AzureChinaCloud" and the global MS_GRAPH URL, the key MS_GRAPH is found and China's
     * MS_GRAPH URL is returned. A URL that carries a path beyond the base, or any request for the
     * global cloud, comes back unchanged.
     */
    public static String getEquivalentEndpointFor(String environmentName,String endpoint)
    {
        Environment environment=getEnvironmentName(environmentName);

        if(!azure.equals(environment))
        {
            // The lookup is null when the endpoint is not exactly one of the global cloud's
            // values.
            String key = azure.endpoints.getKey(endpoint);
            if(key!=null)
            {
                // This can be null if the target cloud has no entry for the key, for example when
                // the override JSON added that key to the global cloud only.
                return environment.endpoints.get(key);
            }
        }

        return endpoint;
    }


}
