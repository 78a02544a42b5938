package com.ixlevia.photostudio.data.events;

/**
 * A pack download's state: 1 started, 2 progress (value is the percent), 3 finished, 4 failed
 * (value is the error code, message the text).
 */
public class DownloadEvent {
    /**
     * The state codes are listed above; nothing here checks that state is one of them.
     */
    private final int state;
    private final int packId;
    private final int value;
    private final String message;

    /**
     * Leaves message null; use the four-argument form when a failure text is needed.
     */
    public DownloadEvent(int state, int packId, int value) {
        this(state, packId, value, null);
    }

    public DownloadEvent(int state, int packId, int value, String message) {
        this.state = state;
        this.packId = packId;
        this.value = value;
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public int getPackId() {
        return packId;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
