/*
 * Holds one room's messages in a list fed by addMessage and binds each message to a row. The row
 * layout depends on the sender and on whether the text points into this app's chat photo folder.
 * The sender is found by comparing from_user_id with the userid stored in Common.prefs. Photo rows
 * load through AQuery and send taps to a static method of whichever chat activity hosts the
 * adapter. Text rows reset the image view, so a recycled row does not keep a photo or its click
 * handler.
 */
package com.selravik.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.selravik.ChatActivity;
import com.selravik.Common;
import com.selravik.NewChatActivity;
import com.selravik.R;
import com.selravik.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of one room. Mine stand on the right, the stranger's on the left. A message whose text
 * is the download URL of a chat photo shows the photo, and a tap opens it full screen in the
 * hosting ChatActivity or NewChatActivity.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {

    private final Activity activity;
    private final AQuery aq;
    /**
     * Prefix chat_photos_ plus the app name and a slash; is_chat_photo matches it against decoded
     * URLs.
     */
    private final String photo_folder;
    private final List<ChatMessage> mMessages = new ArrayList<>();

    public ChatMessageAdapter(Activity activity) {
        this.activity = activity;
        aq = new AQuery(activity);
        photo_folder = "chat_photos_" + activity.getString(R.string.app_name) + "/";
    }

    /**
     * Appends the message when index is -1, else replaces the message at index.
     */
    public void addMessage(ChatMessage chat, int index) {
        // index must be -1 or a valid position; any other value makes ArrayList.set throw.
        if (index == -1) {
            mMessages.add(chat);
            notifyItemInserted(mMessages.size() - 1);
        } else {
            mMessages.set(index, chat);
            notifyItemChanged(index);
        }
    }

    private boolean is_chat_photo(String text) {
        // Decoding turns percent escapes such as %2F back into slashes before matching, so a URL
        // with an escaped object path still contains the folder prefix.
        return text != null && text.startsWith("http") && Uri.decode(text).contains(photo_folder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChatMessage chat = mMessages.get(position);
        // A null sender counts as the stranger's. For example, from_user_id me with stored userid
        // me right-aligns the row, gives it a pink bubble and labels it You.
        boolean mine = chat.from_user_id != null && chat.from_user_id.equals(Common.prefs.getString("userid", ""));
        holder.bubble_ll.setGravity(mine ? Gravity.END : Gravity.START);
        holder.message_tv.setBackgroundColor(mine ? 0xFFFFD6E4 : Color.WHITE);
        holder.nickname_tv.setText(mine ? "You" : chat.nickname);

        if (is_chat_photo(chat.text)) {
            holder.message_tv.setVisibility(View.GONE);
            holder.image_iv.setVisibility(View.VISIBLE);
            // AQuery loads the URL with memory and file caching at a target width of 200, with
            // chat_bg as the fallback image.
            aq.id(holder.image_iv).image(chat.text, true, true, 200, R.drawable.chat_bg);
            holder.image_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every host other than NewChatActivity is sent to ChatActivity's static
                    // method.
                    if (activity instanceof NewChatActivity) {
                        NewChatActivity.load_full_screen_image(chat.text);
                    } else {
                        ChatActivity.load_full_screen_image(chat.text);
                    }
                }
            });
        } else {
            holder.image_iv.setVisibility(View.GONE);
            // Clearing the listener stops a recycled photo row from opening its old image after it
            // has been rebound as text.
            holder.image_iv.setOnClickListener(null);
            holder.message_tv.setVisibility(View.VISIBLE);
            holder.message_tv.setText(chat.text);
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout bubble_ll;
        final TextView nickname_tv, message_tv;
        final ImageView image_iv;

        ViewHolder(View itemView) {
            super(itemView);
            // The row's root view is itself the bubble container, and its gravity decides the
            // side.
            bubble_ll = (LinearLayout) itemView;
            nickname_tv = (TextView) itemView.findViewById(R.id.nickname_tv);
            message_tv = (TextView) itemView.findViewById(R.id.message_tv);
            image_iv = (ImageView) itemView.findViewById(R.id.image_iv);
        }
    }
}
