/*
 * Holds the order taker's runtime settings: request codes that pair each screen launch with its
 * result, a network timeout, date formats, and the logged-in user's session values. The
 * constructor first sets default formats and a department number, then, when given
 * SharedPreferences, overlays the device, licence and address values and the login, offline and
 * demo flags. User credentials, web service and vipNrList are restored only when the restored
 * loggedIn flag is true. cancelReasonList and the TablesOptions singleton are static, so every
 * instance sees the same values; all other state belongs to one instance.
 */
package seldefen.com.vhpordertaker;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramProperties {
    /**
     * Request codes 1 to 12 are all distinct, which lets a returning result be matched to the
     * launch that asked for it; a new code needs a value not already taken here.
     */
    public static final int TABLES_ACTIVITY_REQUEST_CODE = 1;

    public static final int OPEN_TABLE_ACTIVITY_TO_ROOM_LIST_REQUEST_CODE = 2;
    public static final int OPEN_TABLE_ACTIVITY_TO_GUEST_LIST_REQUEST_CODE = 3;

    public static final int  ARTICLE_ACTIVITY_TO_CATEGORY_REQUEST_CODE = 4;
    public static final int  ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE = 5;
    public static final int ARTICLE_ACTIVITY_TO_ORDERED_ACTIVITY_REQUEST_CODE = 6;
    public static final int ARTICLE_ACTIVITY_TO_CART_ACTIVITY_REQUEST_CODE = 7;

    public static final int ORDERED_ACTIVITY_TO_CANCEL_ORDER_ACTIVITY_REQUEST_CODE=8;
    public static final int ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE = 9;
    public static final int ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE = 10;
    public static final int ORDERED_ACTIVITY_TO_SPLIT_BILL_ACTIVITY_REQUEST_CODE = 11;

    public static final int CART_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE = 12;

    public static final  int REQUEST_TIME_OUT =   30000; //this is the network request timeout

    //this will be a json from the cancel reasons
    public static JSONArray cancelReasonList;

    /**
     * Starts at -1 from the constructor and stays -1 when no deptNum is stored, since -1 is also
     * the fallback passed to getInt.
     */
    private int deptNum;

    /**
     * The constructor fills four of these five formats; urlTimeFormat has no setter and is never
     * assigned here.
     */
    String showDateFormat;
    String readDateFormat;
    String readTimeFormat;
    String urlDateFormat;
    String urlTimeFormat;

    public int getDeptNum() {
        return deptNum;
    }

    public void setDeptNum(int deptNum) {
        this.deptNum = deptNum;
    }

    /**
     * Field initializers declared further down still run before this body, so values set here are
     * not overwritten by them. A null pref leaves only the defaults set at the top.
     */
    public ProgramProperties(SharedPreferences pref)
    {
       //Assign the default settings here
        setShowDateFormat("dd/MM/yyyy");
        setReadDateFormat("yyyy-MM-dd");
        setReadTimeFormat("HH:mm:ss");
        setUrlDateFormat("MM/dd/yyyy");

        // Set before the pref check so a null pref or an absent key still leaves a defined
        // department number.
        setDeptNum(-1);

        if(pref!=null) {
            // Missing keys fall back to false or null, so a fresh install gives a non-tablet with
            // no licence or address.
            setTablet(pref.getBoolean("isTablet",false));
            setLicenseNr(pref.getString("licenseNr",null));
            setIpaddress(pref.getString("ipaddress",null));
            // The contains checks keep the field defaults when a key was never written; the
            // getBoolean fallback of false gives the same result.
            if(pref.contains("loggedIn"))
                setLoggedIn(pref.getBoolean("loggedIn",false));
            if(pref.contains("isOffline"))
                setOffline(pref.getBoolean("isOffline",false));
            if(pref.contains("demoFlagActivated"))
                setDemoFlagActivated(pref.getBoolean("demoFlagActivated",false));

            // Depends on loggedIn having been restored just above; reading credentials before that
            // would always see the false default and skip them.
            if(loggedIn)
            {
                setUsername(pref.getString("username",null));
                setUserkey(pref.getString("userkey",null));
                setUserinit(pref.getString("userinit",null));
                setUserPermissions(pref.getString("userPermissions",null));
                setWebService(pref.getString("webService",null));
                // If the stored text is not a valid JSON array, the exception is printed and
                // vipNrList keeps its empty initial array, so it is not left null.
                try {
                    if(pref.contains("vipNrList"))
                        vipNrList = new JSONArray(pref.getString("vipNrList",null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Read whether or not the user is logged in, unlike the credentials above.
            if(pref.contains("deptNum"))
                setDeptNum(pref.getInt("deptNum", -1));
        }
    }

    private int languageNr=0;
    boolean tablet;

    private String username=null;
    private String userkey=null;
    private String userinit = null;
    boolean loggedIn = false;
    private boolean offline = false;

    boolean demoFlagActivated = false;
    /**
     * Defaults to true and is not restored from preferences, so it only changes through its
     * setter.
     */
    boolean signatureIsMandatory = true;

    private int userNr=0;

    public int getLanguageNr() {
        return languageNr;
    }

    public void setLanguageNr(int languageNr) {
        this.languageNr = languageNr;
    }

    public boolean isDemoFlagActivated() {
        return demoFlagActivated;
    }

    public void setDemoFlagActivated(boolean demoFlagActivated) {
        this.demoFlagActivated = demoFlagActivated;
    }

    /**
     * Fills mapBackground anew with pairs of a background colour and the text colour drawn on it and
     * returns that same array rather than a copy.
     */
    public JSONArray getMapBackground() {
        // Builds 17 colour pairs in a fixed order, so callers can index 0 to 16; an earlier
        // returned array is no longer the field after this call.
        mapBackground = new JSONArray();
        try {
            JSONObject object =new JSONObject();
            object.put("background","#018D8D");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#055096");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#77AE0A");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#008080");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#CD5A41");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#731464");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#FA9105");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#808080");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#C0C0C0");
            object.put("text","#000000");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#009BCD");
            object.put("text","#000000");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#618D08");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#96FFFF");
            object.put("text","#000000");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#AA3939");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#D21E91");
            object.put("text","#FFFFFF");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#FFE93B");
            object.put("text","#000000");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#FFFFFF");
            object.put("text","#000000");
            mapBackground.put(object);

            object =new JSONObject();
            object.put("background","#000040");
            object.put("text","#FFFFFF");
            mapBackground.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mapBackground;
    }

    /**
     * Static nested class whose single shared instance carries the current waiter and input
     * checksum between screens, independent of any ProgramProperties instance.
     */
    public static class TablesOptions{


        public static TablesOptions shared;
        /**
         * Starts as "1" and an empty checksum until a caller sets them.
         */
        String currWaiter="1";
        String inpChecksum="";

        public String getCurrWaiter() {
            return currWaiter;
        }

        public void setCurrWaiter(String currWaiter) {
            this.currWaiter = currWaiter;
        }

        public String getInpChecksum() {
            return inpChecksum;
        }

        public void setInpChecksum(String inpChecksum) {
            this.inpChecksum = inpChecksum;
        }


        /**
         * Package-private, so classes in this package could still create separate instances that
         * do not share state with sharedSingleton.
         */
        TablesOptions(){

        };
        /**
         * The first call creates the instance and later calls return the same one; because shared
         * is public, an outside assignment replaces what later calls return.
         */
        public static TablesOptions sharedSingleton(){

            if(shared==null) shared = new TablesOptions();

            return shared;
        }
    }

    public String getShowDateFormat() {
        return showDateFormat;
    }

    public void setShowDateFormat(String showDateFormat) {
        this.showDateFormat = showDateFormat;
    }

    public String getReadDateFormat() {
        return readDateFormat;
    }

    public void setReadDateFormat(String readDateFormat) {
        this.readDateFormat = readDateFormat;
    }

    public String getReadTimeFormat() {
        return readTimeFormat;
    }

    public void setReadTimeFormat(String readTimeFormat) {
        this.readTimeFormat = readTimeFormat;
    }

    public String getUrlDateFormat() {
        return urlDateFormat;
    }

    public void setUrlDateFormat(String urlDateFormat) {
        this.urlDateFormat = urlDateFormat;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    public void setUserPermissions(String userPermissions) {
        this.userPermissions = userPermissions;
    }

    /**
     * Kept as the raw stored string; no parsing happens in this class.
     */
    String userPermissions=null;


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public String getUserkey() {
        return userkey;
    }

    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }

    public String getWebService() {
        return webService;
    }

    public void setWebService(String webService) {
        this.webService = webService;
    }

    String webService=null;
    String ipaddress=null;
    String licenseNr=null;
    /**
     * Starts as an empty array so it is non-null even when nothing is restored; the constructor
     * only replaces it with a successfully parsed array.
     */
    JSONArray vipNrList = new JSONArray();

    JSONArray licenseList = new JSONArray();
    public String getUserinit() {
        return userinit;
    }

    public void setUserinit(String userinit) {
        this.userinit = userinit;
    }


    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getLicenseNr() {
        return licenseNr;
    }

    public void setLicenseNr(String licenseNr) {
        this.licenseNr = licenseNr;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int getUserNr() {
        return userNr;
    }

    public void setUserNr(int userNr) {
        this.userNr = userNr;
    }


    public boolean isSignatureIsMandatory() {
        return signatureIsMandatory;
    }

    public void setSignatureIsMandatory(boolean signatureIsMandatory) {
        this.signatureIsMandatory = signatureIsMandatory;
    }

    public boolean isTablet() {
        return tablet;
    }

    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }

    /**
     * This initial empty array is replaced on every getMapBackground call.
     */
    JSONArray mapBackground =new JSONArray();

}
