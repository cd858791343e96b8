package fenvevel.api.def;

/**
 * Every setting is public, static and non-final, so any class can reassign it at run time and
 * every later reader sees the new value.
 */
public class Configurator {

    public static String LIB_VERSION = "fenvevel - CCR_20240718 - 1";
    public static String APP_LOG = "fenvevel ->";

    //<editor-fold defaultstate="collapsed" desc="Server Definitions">
    public static String SERVER_NAME = "203.0.113.10";
    public static int SERVER_PORT = 5020;
    public static boolean SEND_FUNCTION = true;
    public static int RESPONSE_TIMEOUT = 30; //SEGS COMUNICATION CHANNEL
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Log Definitions">
    public static boolean LOG_DEV_FLAG = true; //ACTIVATE = TRUE
    public static boolean LOG_DEBUG_FLAG = true; //ACTIVATE = TRUE
    public static boolean LOG_ISO_FLAG = true; //ACTIVATE = TRUE
    public static boolean LOGGER_FLAG = true; //ACTIVATE = TRUE
    public static boolean HEX_INCOMING = false;
    public static boolean HEX_OUTGOING = true;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Timeout Definitions">
    public static int TEST_ATTEMPTS = 1;
    public static int TEST_TIMEOUT = 30; //SEGS TO TIMEOUT

    public static int GENERAL_TIMEOUT = 30000; //TIMEOUT X GENERAL
    public static int UPDATE_REVERSE_TO = 100; //MS REVERSE
    public static int COMPRA_TIMEOUT = 30000;

    public static int ADVICE_ATTEMPTS = 2;
    public static int ADVICE_TIMEOUT_INIT = 15000;
    public static int ADVICE_TIMEOUT_CLOSE = 15000;

    public static int REVERSE_ATTEMPTS = 2;
    public static int REVERSE_TIMEOUT_INIT = 15000;
    public static int REVERSE_TIMEOUT_CLOSE = 15000;
    
    public static boolean R_LOCAL = false;
    

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PATH Definitions">
    //PACKAGERS
    public static String PACKAGER_PATH = "/";
    public static String DEV_PACKAGER_PATH = "";

    //SAX DRIVERS
    public static String SAX_DRIVER_SANDBOX = "org.apache.crimson.parser.XMLReaderImpl";
    public static String SAX_DRIVER_ANDROID = "org.xmlpull.v1.sax2.Driver";
    /**
     * Starts as the same class name as SAX_DRIVER_SANDBOX; SAX_DRIVER_ANDROID is the other driver
     * name kept here.
     */
    public static String XML_SAX_DRIVER = "org.apache.crimson.parser.XMLReaderImpl";

    //DB PATH
    public static String DB_APP_PATH = "/data/data/com.example.posmobile/files/pgDB.s3db";
    public static String LITERAL_CURRENCY = "Bs.";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MODOS DE INGRESO">
    public static String STRIPE_ENTRY_MODES = "800/801/900/901";
    public static String MANUAL_ENTRY_MODES = "010/011";
    public static String CHIP_ENTRY_MODES = "050/051/052";
    public static String CONTACTLESS_ENTRY_MODES = "070/071/072";
    
    public static boolean CRYPTO = false;
    public static String TPDU = "7000520000";
    /**
     * Kept as a string so the leading zeros of "003" survive.
     */
    public static String NII = "003";
    //</editor-fold>
}
