/*
 * Plain record of a chat's ids, partner nickname and latest message with its time.
 */
package com.selravik.model;

public class MasterChat {

    public String chat_id;
    public String stranger_chat_room_id;
    public String stranger_id;
    public String nickname;
    public String last_msg;
    public long last_msg_time;

}
