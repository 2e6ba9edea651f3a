package com.bribeza.companion;

/**
 * Error codes for the companion, grouped by the thousands digit:
 *
 *   1xxx — model files
 *   2xxx — server process
 *   3xxx — storage / network
 *   4xxx — conversation / runtime
 *   5xxx — image input
 */
public final class Err {
    /**
     * Constants only. Each code should stay unique, with its leading digit matching the group list
     * above.
     */
    private Err() {}

    // Model files
    public static final String MODEL_MISSING = "E-1001";
    public static final String MODEL_BROKEN  = "E-1002";

    // Server process
    public static final String SERVER_START  = "E-2001";
    /**
     * The 2xxx codes all concern starting and running the server process, not the request stream.
     */
    public static final String SANDBOX_EXEC  = "E-2002";
    public static final String PORT_BUSY     = "E-2003";
    public static final String MMPROJ_LOAD   = "E-2004";
    public static final String OUT_OF_MEMORY = "E-2005";

    // Storage / network
    public static final String NETWORK       = "E-3001";
    public static final String NO_STORAGE    = "E-3002";
    public static final String FILE_CORRUPT  = "E-3003";

    // Conversation / runtime
    public static final String TIMEOUT       = "E-4001";
    public static final String MODEL_ERROR   = "E-4002";

    // Image input
    public static final String IMAGE_READ    = "E-5001";
    public static final String IMAGE_ENCODE  = "E-5002";
}
