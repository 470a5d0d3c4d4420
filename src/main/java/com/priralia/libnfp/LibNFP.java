package com.priralia.libnfp;

import java.util.ArrayList;

/**
 * Service class of the entire NFP library.
 */

public class LibNFP {

    /**
     * Switch for turning on the debug mode.
     */
    public static boolean DEBUG = false;

    /**
     * Toggles whether debugging information should be sent to the storage server.
     */
    public static boolean DEBUG_TO_SERVER = false;

    /**
     * Toggles whether debugging information should be sent to the standard user.
     */
    public static boolean DEBUG_TO_USER = false;

    /**
     * Hash string, to which the storage server can assign the debug information uniquely.
     */
    public static String DEBUG_HASH = "";

    /**
     * Container for storing the debug output.
     */
    public static ArrayList<String> DEBUGLIST;

    /**
     * Container for storing the debug trace output.
     */
    public static ArrayList<String> DEBUGTRACELIST;

    /**
     * Constructor of the class.
     *
     * @param debug Debug mode is activated.
     * @param debug_to_server Debug information is sent to the server.
     * @param debug_to_user Debug information is shown to the user.
     * @param debug_hash Hash identifying the debug information.
     * @param debuglist Container for the debug output.
     * @param debugtracelist Container for the debug trace output.
     */
    public LibNFP(boolean debug, boolean debug_to_server, boolean debug_to_user, String debug_hash, ArrayList<String> debuglist, ArrayList<String> debugtracelist) {

        // All settings are static, so constructing a LibNFP changes them for every user of the
        // library, and the last instance wins.
        DEBUG = debug;
        DEBUG_TO_SERVER = debug_to_server;
        DEBUG_TO_USER = debug_to_user;
        DEBUG_HASH = debug_hash;

        // The lists are stored as given, not copied. getDebugList and getDebugTraceList return
        // these same objects, so callers see later additions.
        DEBUGLIST = debuglist;
        DEBUGTRACELIST = debugtracelist;
    }


    public ArrayList<String> getDebugList() {
        return DEBUGLIST;
    }


    public ArrayList<String> getDebugTraceList() {
        return DEBUGTRACELIST;
    }


}
