// Stand-in for the Feed.fm player SDK (not served here): an error reported to PlayerListener.onError.
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.service.constant.PlayerErrorEnum;

public class PlayerError {

    private final int code;
    private final String message;

    public PlayerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public PlayerError(PlayerErrorEnum error) {
        this(error.getCode(), error.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PlayerError{code=" + code + ", message=" + message + "}";
    }
}
