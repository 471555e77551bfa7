/*
 * Firebase-mapped record of a chat room; database properties with no matching field are ignored
 * when reading.
 */
package com.selravik.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ChatRoom {

    public String uid;
    public String nickname;
    public String chat_id;
    public String background;
    public String last_msg;
    public String stranger_chat_room_id;
    public String stranger_id;
    public long last_msg_time;
}
