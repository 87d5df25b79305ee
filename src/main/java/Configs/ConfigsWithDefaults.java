/*
 * Maps each configuration key string to a default value, whose type varies by entry: String, Long,
 * Boolean, Float, Integer, RGBColor or JSONArray. Callers use getKey to look a setting up by name
 * and getDefault when it is absent. They must cast the result to the type that particular entry
 * was declared with. fromKey turns a key string back into its constant.
 */
package Configs;

import garriRel.Utils.RGBColor;

import org.json.JSONArray;

public enum ConfigsWithDefaults {
    CHECKSUM ("Checksum", "0"),
    /**
     * The default is a Long, so callers must cast to Long; casting to Integer throws
     * ClassCastException.
     */
    TIMESTAMP ("Timestamp", Long.valueOf(0)),
    ESCAPED_NAME ("escapedName", ""),
    NOME ("Nome", ""),
    LAYOUT ("Layout", ""),
    ACCOUNTCHECK ("AccountCheck", ""),
    SERVER ("Server", ""),
    CARTELLA ("Cartella", ""),
    VERSIONE ("Versione", ""),
    /**
     * FOURDIGIT's default is a Boolean, while the TESTATE_ entries below use the String "false",
     * so the cast needed differs between them.
     */
    FOURDIGIT ("fourDigit", Boolean.TRUE),
    GOOGLE_CLIENT_ID ("googleClientID", ""),
    GOOGLE_CLIENT_SECRET ("googleSecretID", ""),
    GIGYA_API_KEY ("gigyaApiKey", ""),
    GIGYA_DATA_CENTER ("gigyDataCenter", ""),
    FACEBOOK_API_KEY ("facebookApiKey", ""),
    TABBAR_HOME_MINWIDTH ("tabBarItemsHomeMinWidth", Float.valueOf(80)),
    TABBAR_HOME_HEIGHT ("tabBarHomeHeight", Float.valueOf(65)),
    TABBAR_SFOGLIO_MINWIDTH ("tabBarItemsSfoglioMinWidth", Float.valueOf(80)),
    TABBAR_SFOGLIO_HEIGHT ("tabBarSfoglioHeight", Float.valueOf(55)),
    WEB ("Web", ""),
    FONT ("Font", ""),
    /**
     * Each RGBColor default is created once, when the enum is initialised, and every call to
     * getDefault returns that same instance.
     */
    COLOR ("Color", new RGBColor("#000000")),
    VERSIONINGURL ("VersioningUrl", ""),
    PAGEWIDTH ("PageWidth", Integer.valueOf(0)),
    PAGEHEIGHT ("PageHeight", Integer.valueOf(0)),
    PUSH_VENDOR_ID ("androidPushNotificationVendorID", ""),
    GETSESSION ("GetSession", ""),
    STATSURL ("StatsUrl", ""),
    THUMBWIDTH ("ThumbWidth", Integer.valueOf(0)),
    THUMBHEIGHT ("ThumbHeight", Integer.valueOf(0)),
    BGSPLASHSCREEN ("BgSplashScreen", new RGBColor("#777777")),
    BGCOLORARTICLERSS ("BgColorArticleRSS", new RGBColor("#000000")),
    BGCOLORINFO ("BgColorInfo", new RGBColor("#FFFFFF")),
    FONTCOLORARTICLERSS ("FontColorArticleRSS", new RGBColor("#FFFFFF")),
    FONTCOLORHOME ("FontColorHome", new RGBColor("#FFFFFF")),
    TABULRIMAORA ("TabUltimaOra", ""),
    HELP_SHOP ("help_shop", ""),
    FEEDREPLACE ("FeedReplace", ""),
    SHOP_SINGOLA_EDIZIONE ("shop_singola_edizione", ""),
    LOGOGR ("LogoGr", ""),
    TABRICERCA ("tabRicerca", ""),
    HELP_OTHER ("help_other", ""),
    HELP_PREFER ("help_prefer", ""),
    BOXRICERCA ("BoxRicerca", ""),
    HELP_HOME ("help_home", ""),
    ABB3 ("abb3", ""),
    ABB2 ("abb2", ""),
    ABB1 ("abb1", ""),
    BOXLOGIN ("BoxLogin", ""),
    CONNESSIONEASSENTE ("ConnessioneAssente", ""),
    TABPREFERITI ("tabPreferiti", ""),
    DEFAULT ("Default", ""),
    LOGOUT ("LogOut", ""),
    SFMULTIMEDIA ("sfmultimedia", ""),
    SHOP_ABBONAMENTO ("shop_abbonamento", ""),
    BUTTONOK ("ButtonOk", ""),
    DESCRIZIONEHELP ("DescrizioneHelp", ""),
    REGISTRATI ("Registrati", ""),
    SFSHARE ("sfshare", ""),
    TABINFO ("tabInfo", ""),
    INDIETRO ("Indietro", ""),
    BGPREFERITI ("bgPreferiti", ""),
    TABMYACCOUNT ("tabMyAccount", ""),
    BOXEDIZIONE ("BoxEdizione", ""),
    LOGO ("Logo", ""),
    BOX2 ("box2", ""),
    SPIEGAZIONESHOP ("SpiegazioneShop", ""),
    SHOP_PAYPAL ("shop_paypal", ""),
    BACKGROUND ("Background", ""),
    TABSHOP ("tabShop", ""),
    TABPLUS ("tabPlus", ""),
    MODIFICA ("Modifica", ""),
    HELP_SEARCH ("help_search", ""),
    TABHOME ("tabHome", ""),
    VIDEOICON ("VideoIcon", ""),
    SHOP_ONEBIP ("shop_onebip", ""),
    LOGOVIRTUALCOM ("LogoVirtualcom", ""),
    VAISITO ("VaiSito", ""),
    HELP_ACCOUNT ("help_account", ""),
    BUTTONEDIZIONE ("ButtonEdizione", ""),
    ICON ("icon", ""),
    BGPREFERITILAND ("bgPreferitiLand", ""),
    SFPREFER ("sfprefer", ""),
    DEFAULT1 ("Default1", ""),
    BACK ("back", ""),
    DEFAULT2 ("Default2", ""),
    SFCLOSE ("sfclose", ""),
    BUTTONSSHOP ("ButtonsShop", ""),
    TABULTIMAORA ("tabUltimaOra", ""),
    BOX ("box", ""),
    SFPAG ("sfpag", ""),
    DEFAULTPREFERITI ("DefaultPreferiti", ""),
    /**
     * One JSONArray instance serves as the default for every caller, so anything put into the
     * array returned by getDefault is seen by every later caller.
     */
    TABSSTRUCTURE ("TabsStructure", new JSONArray()),
    TESTATE_HOLDSELECTION("TestateHoldSelection", "false"),
    TESTATE_SHOWALWAYSLATESTCOVER("showAlwaysLatestCover", "false"),
    TABSSFOGLIOSTRUCTURE ("__TABSSTRUCTURESFOGLIO", new JSONArray()); ;

    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    private String key = null;
    private Object defaultValue = null;
            
    ConfigsWithDefaults(String key, Object defaultValue) {
        this.key  = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }
    
    public Object getDefault(){
        return defaultValue;
    }
    
    /**
     * Scans values() in declaration order and matches ignoring case. For example, "tabultimaora"
     * matches TABULRIMAORA ("TabUltimaOra") before TABULTIMAORA ("tabUltimaOra"), so the later
     * constant is never returned. A null key returns null, because equalsIgnoreCase(null) is
     * false. An unknown key also returns null.
     */
    public static ConfigsWithDefaults fromKey(String key) {
        for(ConfigsWithDefaults el : values()) {
            if(el.getKey().equalsIgnoreCase(key))
                return el;
        }
        
        return null;
    }
    
}
