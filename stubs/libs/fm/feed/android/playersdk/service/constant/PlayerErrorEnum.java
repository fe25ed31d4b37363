// Stand-in for the Feed.fm player SDK (not served here): the error codes the player reports.
package fm.feed.android.playersdk.service.constant;

public enum PlayerErrorEnum {
    NO_NETWORK(1, "No network connection"),
    INVALID_CREDENTIALS(2, "The player tokens are missing or invalid"),
    UNKNOWN_STATION(3, "The station does not exist"),
    NO_MORE_MUSIC(4, "The station has no more music");

    private final int code;
    private final String message;

    PlayerErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
