/*
 * One post record; TopicFragment sets postTime in epoch milliseconds.
 */
package com.selravik.model;

public class Post {

    public String from_user_id; // user_id
    public String title;        // post detail
    public String nickname;
    public long postTime;
    public String image;

}
