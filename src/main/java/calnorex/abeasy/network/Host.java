package calnorex.abeasy.network;

/**
 * Simple represent for server.
 */
public class Host {

    // The server address: system property "calnorex.host", read once when Host is loaded.
    public static final String BaseUrl=System.getProperty("calnorex.host", "http://prod-server.example:6666/");
    private static final String InternetDevHost = "http://203.0.113.42:10790/";
    private static final String InternetQaHost = "http://qa-server.example:10789/";
    private static final String InternetProdHost = BaseUrl;
    /**
     * Host config.
     */
    public static String RetrieveFile = InternetProdHost + "api/File/RetrievePic";

}
