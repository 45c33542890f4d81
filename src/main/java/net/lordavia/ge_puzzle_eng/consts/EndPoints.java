package net.lordavia.ge_puzzle_eng.consts;

/**
 * Addresses of the game server. Here it is the stand-in in stubs/gameserver on this machine.
 */
public class EndPoints {
    private static final String SERVER = "http://localhost:18765/";

    public static final String API_URL = SERVER + "api/";
    public static final String WEBVIEW_URL = SERVER + "web/";
    // A file seq is appended to this to form an image URL.
    public static final String IMAGE_RESOURCE = SERVER + "image/";
    // The app's code on the server.
    public static final String PACKAGE = "ge_puzzle_eng";
}
