/*
 * Holds one chat title and its date string, as getChatTitles reads them from ChatTitle_Deleted.
 */
package com.zenrolio.whatsdeleted.chat;

public class DeletedEntry {

    String date;
    String title;

    public DeletedEntry(String title, String date) {
        this.title = title;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

}
