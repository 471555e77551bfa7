/*
 * Firebase-mapped user profile with integer gender and interest fields and a string list;
 * unmatched database properties are ignored.
 */
package com.selravik.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;

@IgnoreExtraProperties
public class User {

    public String nickname;
    public int gender;
    public int interested_in;
    public ArrayList<String> my_chat_rooms;


}
