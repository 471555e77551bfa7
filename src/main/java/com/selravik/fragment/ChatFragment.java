/*
 * Shows the signed-in user's chat rooms from the Firebase database in a list, where a tap opens a
 * room and a long press offers to clear or delete it. onCreateView binds a ChatRoomAdapter to
 * users/<userid>/chat_rooms. Before starting ChatActivity it puts the tapped room in
 * Common.selected_chat_room. It may also start a repeating one-minute timer that re-notifies the
 * adapter. The popup shares the dialog_showing flag with its own listeners. onStop, onDestroyView,
 * onDestroy and onDetach all cancel the timer.
 */
package com.selravik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selravik.ChatActivity;
import com.selravik.Common;
import com.selravik.NewChatActivity;
import com.selravik.R;
import com.selravik.Utils.RecyclerItemClickListener;
import com.selravik.Utils.SimpleDividerItem;
import com.selravik.adapter.ChatRoomAdapter;
import com.selravik.model.ChatRoom;

public class ChatFragment extends Fragment {

    private ChatRoomAdapter mAdapter;
    /**
     * Static, so the reference belongs to the class rather than to one fragment instance, and each
     * call to onCreateView replaces it.
     */
    public static RecyclerView mChatsRecycler;
    public static RelativeLayout no_current_chats_rl;
    /**
     * Set to true when the clear/delete popup is shown and reset by its cancel and dismiss
     * listeners, so a second long press cannot open another popup on top of it.
     */
    private boolean dialog_showing = false;
    Activity activity;
    /**
     * Created only when the adapter reports more than one item at view creation; otherwise it
     * stays null.
     */
    CountDownTimer refresh_ct;

    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        activity = getActivity();
        no_current_chats_rl = (RelativeLayout) rootView.findViewById(R.id.no_current_chats_rl);

        // Built once per view creation and reused on every click of the new-chat button.
        final Intent intent = new Intent(getActivity(), NewChatActivity.class);
        System.out.println(((TextView) rootView.findViewById(R.id.start_new_chat_btn)).getText());
        rootView.findViewById(R.id.start_new_chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("start new chat clicked");
                getActivity().startActivity(intent);
            }
        });


        // Reassigns the shared root reference, so Common.mDatabase is set before the user path
        // below is built from it.
        Common.mDatabase = FirebaseDatabase.getInstance().getReference();

        // Resolves to users/<userid>/chat_rooms; if no userid is stored, the child key is the
        // empty string.
        DatabaseReference ref = Common.mDatabase.child("users").child(Common.prefs.getString("userid", "")).child("chat_rooms");
        System.out.println(ref);

        mChatsRecycler = (RecyclerView) rootView.findViewById(R.id.chats_rv);
        mChatsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new ChatRoomAdapter(getContext(), ref);
        mChatsRecycler.setAdapter(mAdapter);
        mChatsRecycler.addItemDecoration(new SimpleDividerItem(getActivity().getResources()));
        // Reused for every tap; the chosen room travels through Common.selected_chat_room instead
        // of intent extras.
        final Intent old_chats_intent = new Intent(getActivity(), ChatActivity.class);


        mChatsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), mChatsRecycler, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Must be set before startActivity so the room is already in place when
                // ChatActivity starts.
                Common.selected_chat_room = mAdapter.getItem(position);
                startActivity(old_chats_intent);

            }

            @Override
            public void onItemLongClick(View view, int position) {
                show_popup_to_clear_chat(mAdapter.getItem(position));
            }
        }));
        // Checked only once, right after the adapter is created, so the item count at that moment
        // decides whether the timer exists; with 0 or 1 items there is no periodic refresh.
        if (mAdapter.getItemCount() > 1) {
            // Periodically refresh the list, restarting the timer each time it finishes
            refresh_ct = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Runs after the full 60 s; onTick does nothing, so the one-second interval
                    // has no effect.
                    mAdapter.notifyDataSetChanged();
                    // Restarting from onFinish makes the timer repeat every minute until one of
                    // the lifecycle callbacks cancels it.
                    refresh_ct.start();
                }
            };

            refresh_ct.start();

        }
        return rootView;
    }


    /**
     * Shows a title-less, transparent-backed popup for one room. "Clear" removes
     * chat_rooms/<chat_id>/chats. "Delete" also removes the room's entry from the user's own
     * chat_rooms list.
     */
    public void show_popup_to_clear_chat(final ChatRoom cr) {
        final Dialog dialog = new Dialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View add_popup_view = inflater.inflate(R.layout.popup_clear_chat, null);
        add_popup_view.setVisibility(View.VISIBLE);
        TextView clear_chat_tv = (TextView) add_popup_view.findViewById(R.id.action_btn1_tv);
        TextView delete_chat_tv = (TextView) add_popup_view.findViewById(R.id.action_btn_tv);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(add_popup_view);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog_showing = false;
            }
        });

        clear_chat_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chat_id there is no messages node to remove, so only the dialog is
                // closed.
                if (cr.chat_id != null) {
                    FirebaseDatabase.getInstance().getReference().child("chat_rooms").child(cr.chat_id).child("chats").removeValue();
                }
                dialog.dismiss();

            }
        });
        delete_chat_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cr.chat_id != null) {
                    FirebaseDatabase.getInstance().getReference().child("chat_rooms").child(cr.chat_id).child("chats").removeValue();
                }
                // The user's entry is keyed by cr.uid, not chat_id, and is removed even when
                // chat_id is null.
                FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid", "")).child("chat_rooms").child(cr.uid).removeValue();
                dialog.dismiss();

            }
        });
        System.out.println(dialog_showing);

        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog_showing = false;
            }
        });
        // The dialog was just created, so isShowing is false here and the dialog_showing flag is
        // what blocks a duplicate popup.
        if (!dialog.isShowing() && !dialog_showing) {
            dialog_showing = true;
            dialog.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // refresh_ct is null when no timer was created, and the resulting exception is swallowed;
        // cancelling an already-cancelled timer has no effect, so the repeated calls across
        // callbacks are harmless.
        try {
            refresh_ct.cancel();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            refresh_ct.cancel();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            refresh_ct.cancel();
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            refresh_ct.cancel();
        } catch (Exception e) {

        }
    }
}
