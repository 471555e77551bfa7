/*
 * Mirrors a database child list of chat rooms into a RecyclerView and finds rows by key for
 * changes and removals. Each add, change and remove callback updates the list and sends the
 * matching notify call. Adds and removes also refresh the empty-state view on ChatFragment. The
 * constructor sets that view before any data arrives, while the list is still empty. Moves and
 * cancellations are not acted on.
 */
package com.selravik.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.selravik.R;
import com.selravik.fragment.ChatFragment;
import com.selravik.model.ChatRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms under users/<userid>/chat_rooms, kept current by a child listener. Each ChatRoom's uid
 * is its key. ChatFragment.no_current_chats_rl shows while there are none.
 */
public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Kept in arrival order, so list indices are adapter positions; each entry's uid holds the key
     * that indexOf matches.
     */
    private final List<ChatRoom> mRooms = new ArrayList<>();

    public ChatRoomAdapter(Context context, DatabaseReference ref) {
        mContext = context;
        update_no_chats_view();
        ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // New rooms always go to the end; previousChildName is not used for placement.
                mRooms.add(toRoom(dataSnapshot));
                notifyItemInserted(mRooms.size() - 1);
                update_no_chats_view();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // A change for a key that is not listed is skipped, not added.
                int index = indexOf(dataSnapshot.getKey());
                if (index > -1) {
                    mRooms.set(index, toRoom(dataSnapshot));
                    notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = indexOf(dataSnapshot.getKey());
                if (index > -1) {
                    mRooms.remove(index);
                    notifyItemRemoved(index);
                }
                // Runs even when the key was not found, so after every removal the empty-state
                // view matches the list.
                update_no_chats_view();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private static ChatRoom toRoom(DataSnapshot dataSnapshot) {
        ChatRoom room = dataSnapshot.getValue(ChatRoom.class);
        // uid is taken from the snapshot key rather than from the stored value, and it is the
        // field indexOf compares.
        room.uid = dataSnapshot.getKey();
        return room;
    }

    private int indexOf(String uid) {
        for (int i = 0; i < mRooms.size(); i++) {
            // Linear scan, so each change or removal takes time in proportion to the number of
            // rooms.
            if (mRooms.get(i).uid.equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    private void update_no_chats_view() {
        // The fragment's static view may not exist yet, or may already be gone; in that case the
        // update is skipped.
        if (ChatFragment.no_current_chats_rl != null) {
            ChatFragment.no_current_chats_rl.setVisibility(mRooms.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public ChatRoom getItem(int position) {
        return mRooms.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_chat_room, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatRoom room = mRooms.get(position);
        holder.nickname_tv.setText(room.nickname);
        holder.last_msg_tv.setText(room.last_msg);
        // A time of zero or less leaves the label blank; otherwise the label is relative to now,
        // for example 1 hour ago for a message sent an hour earlier.
        holder.time_tv.setText(room.last_msg_time > 0 ? DateUtils.getRelativeTimeSpanString(room.last_msg_time) : "");
    }

    @Override
    public int getItemCount() {
        return mRooms.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nickname_tv, last_msg_tv, time_tv;

        ViewHolder(View itemView) {
            super(itemView);
            nickname_tv = (TextView) itemView.findViewById(R.id.nickname_tv);
            last_msg_tv = (TextView) itemView.findViewById(R.id.last_msg_tv);
            time_tv = (TextView) itemView.findViewById(R.id.time_tv);
        }
    }
}
