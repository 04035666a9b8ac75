package com.meltelio.sdk.ble.keepfit.service.model;

/** A message pushed to the band by setNotify, kept so that the next one gets the next id. */
public class NotifyMessage {
    private final String id;
    private final int type;
    private final int state;
    private final String title;
    private final String sender;
    private final String content;

    public NotifyMessage(String id, int type, int state, String title, String sender, String content) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.title = title;
        this.sender = sender;
        this.content = content;
    }

    /**
     * The only field read back; per the class comment, the next message's id follows from it.
     */
    public String getId() {
        return id;
    }
}
