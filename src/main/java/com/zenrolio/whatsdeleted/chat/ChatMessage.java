package com.zenrolio.whatsdeleted.chat;

/**
 * One stored message of a chat with the Date text stored for it.
 */
public class ChatMessage {

    String message;
    String timestamp;

    public ChatMessage(String message, String timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
