package com.selravik.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ChatMessage {

    public String text;         // message, or the download URL of a chat photo
    public String nickname;
    public String from_user_id; // user_id

    public ChatMessage() {
    }

    public ChatMessage(String text, String nickname) {
        this.text = text;
        this.nickname = nickname;
    }
}
