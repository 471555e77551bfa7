/*
 * Shows posts read from the "posts" child of the Firebase database and lets the user open one, add
 * a new one, or message its author. Tapping a row stores it in selected_post and slides up a
 * detail panel over a dimming layer. The panel's send button opens a text dialog, and its text is
 * posted to the server with Volley, addressed to the selected post's author. The floating button
 * opens a dialog that pushes a new Post under "posts". Both dialogs share dialog_showing, and
 * onRewarded sends the stored message unless the last dialog action created a post.
 */
package com.selravik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selravik.Common;
import com.selravik.R;
import com.selravik.Utils.RecyclerItemClickListener;
import com.selravik.Utils.SimpleDividerItem;
import com.selravik.adapter.PostAdapter;
import com.selravik.model.Post;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopicFragment extends Fragment implements RewardedVideoAdListener {

    View rootView;
    Activity activity;
    public static RecyclerView mPostsRecycler;
    private PostAdapter mAdapter;
    /**
     * Set by every row tap or long-press; show_post_popup, the send button and the request
     * parameters all read it, so it must be set before any of them run.
     */
    public Post selected_post;

    /**
     * Shared by both dialogs so that only one of them can be opened at a time; reset by each
     * dialog's cancel and dismiss listeners.
     */
    private boolean dialog_showing = false;

    public static ProgressBar progressBar;
    /**
     * Text from the message dialog, read later by getParams when the request body is built.
     */
    String msg;
    Post new_p;
    /**
     * True after a post is created and false after a message is entered; onRewarded sends only
     * when it is false.
     */
    boolean new_post = false;
    /**
     * Created on the first send and reused for later requests.
     */
    RequestQueue rq;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_topic, container, false);

        // Stores the database root in the shared Common field; show_popup writes new posts through
        // it.
        Common.mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference ref = Common.mDatabase.child("posts");
        activity = getActivity();
        System.out.println(ref);
        mPostsRecycler = (RecyclerView) rootView.findViewById(R.id.post_rv);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mPostsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new PostAdapter(getContext(), ref);
        mPostsRecycler.setAdapter(mAdapter);
        mPostsRecycler.addItemDecoration (new SimpleDividerItem (activity.getResources ()));

        rootView.findViewById(R.id.send_a_message_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post whose author id matches the stored user id gets a toast instead of the
                // dialog; with no stored id the comparison uses an empty string.
                if(!selected_post.from_user_id.equals(Common.prefs.getString("userid", ""))) {
                    show_popup_for_video();
                }else {
                    Toast.makeText(activity, "Cant send msg.", Toast.LENGTH_SHORT).show();
                }
                // The panel closes in both branches, so the dialog opens over the list.
                hide_post_popup();
            }
        });

        // Tap and long-press do the same thing: select the row's post and show the panel.
        mPostsRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), mPostsRecycler, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        selected_post = mAdapter.getItem(position);
                        show_post_popup();
                    }

                    @Override public void onItemLongClick(View view, int position) {
                        selected_post = mAdapter.getItem(position);
                        show_post_popup();
                    }
                })
        );

        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_popup();
            }
        });

        // Tapping the dimming layer closes the panel.
        rootView.findViewById(R.id.disable_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide_post_popup();
            }
        });

        loadRewardedVideoAd();

        return rootView;
    }

    /**
     * Fills the panel from selected_post, slides it up, and fades the dimming layer in from
     * transparent to opaque over 300 ms.
     */
    public void show_post_popup(){
        ((TextView)rootView.findViewById(R.id.title1_tv)).setText(selected_post.title);
        ((TextView)rootView.findViewById(R.id.from_post_iv)).setText(selected_post.nickname);

        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_up);

        rootView.findViewById(R.id.post_clicked_ll).startAnimation(bottomUp);
        rootView.findViewById(R.id.post_clicked_ll).setVisibility(View.VISIBLE);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        rootView.findViewById(R.id.disable_rl).startAnimation(anim);
        rootView.findViewById(R.id.disable_rl).setVisibility(View.VISIBLE);

    }

    /**
     * Reverses show_post_popup: slides the panel down, fades the dimming layer out over 300 ms,
     * and marks both GONE.
     */
    public void hide_post_popup(){
        Animation bottomdown = AnimationUtils.loadAnimation(activity,
                R.anim.slide_down);

        rootView.findViewById(R.id.post_clicked_ll).startAnimation(bottomdown);
        rootView.findViewById(R.id.post_clicked_ll).setVisibility(View.GONE);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(300);
        rootView.findViewById(R.id.disable_rl).startAnimation(anim);
        rootView.findViewById(R.id.disable_rl).setVisibility(View.GONE);
    }

    public void show_popup_for_video(){
        // A new Dialog is built on every call, so dialog.isShowing() below is false and only
        // dialog_showing decides whether it opens.
        final Dialog dialog = new Dialog(activity);
        View add_popup_view = LayoutInflater.from(activity).inflate(R.layout.popup_send_msg_to_post, null);
        add_popup_view.setVisibility(View.VISIBLE);

        final EditText title_et = (EditText) add_popup_view.findViewById(R.id.title_et);
        TextView action_btn_tv = (TextView) add_popup_view.findViewById(R.id.action_btn_tv);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(add_popup_view);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog_showing = false;
            }
        });

        action_btn_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text sends nothing, but the dialog is still dismissed.
                if(!title_et.getText().toString().isEmpty()){
                    msg = title_et.getText().toString();
                    // Clearing new_post lets a later onRewarded send this same message.
                    new_post = false;
                    send_msg_to_post_via_server();
                }
                dialog.dismiss();
            }
        });

        System.out.println(dialog_showing);
        // Dismissal, whether from the button or from a cancel, clears the flag so another dialog
        // can open.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                    dialog_showing = false;
            }
        });
        if (!dialog.isShowing() && !dialog_showing) {
            dialog_showing = true;
            dialog.show();
        }
    }

    /**
     * Same dialog setup as show_popup_for_video, but the entered text becomes a new Post in the
     * database instead of a message.
     */
    public void show_popup(){
        final Dialog dialog = new Dialog(activity);
        View add_popup_view = LayoutInflater.from(activity).inflate(R.layout.popup_new_post, null);
        add_popup_view.setVisibility(View.VISIBLE);

        final EditText title_et = (EditText) add_popup_view.findViewById(R.id.title_et);
        TextView action_btn_tv = (TextView) add_popup_view.findViewById(R.id.action_btn_tv);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(add_popup_view);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog_showing = false;
            }
        });

        action_btn_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!title_et.getText().toString().isEmpty()){
                    // The post carries the stored nickname and user id, with postTime in
                    // milliseconds since the epoch.
                    new_p = new Post();
                    new_p.nickname = Common.prefs.getString("nickname", "");
                    new_p.postTime = new Date().getTime();
                    new_p.from_user_id = Common.prefs.getString("userid", "");
                    new_p.title = title_et.getText().toString();
                    new_post = true;
                    // push() creates a new child with a generated unique key, and setValue writes
                    // the post's public fields under it.
                    Common.mDatabase.child("posts").push().setValue(new_p);
                }
                dialog.dismiss();
            }
        });

        System.out.println(dialog_showing);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog_showing = false;
            }
        });
        if (!dialog.isShowing() && !dialog_showing) {
            dialog_showing = true;
            dialog.show();
        }
    }


    private void loadRewardedVideoAd() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        if(!new_post) {
            send_msg_to_post_via_server();
        }
        loadRewardedVideoAd();
    }

    public void send_msg_to_post_via_server(){
        if (rq == null) {
            rq = Volley.newRequestQueue(activity);
        }
        // The endpoint is the server_url string resource with "send_msg_to_post/" appended.
        String url = getString(R.string.server_url) + "send_msg_to_post/";

        // On success or failure the user sees a short toast; on failure the stack trace is also
        // printed.
        StringRequest postReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(activity, "Your message has been sent.", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(activity, "Your message could not be sent.", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("id",Common.prefs.getString("userid", ""));
                nameValuePairs.put("nickname",Common.prefs.getString("nickname", ""));
                nameValuePairs.put("to_id",selected_post.from_user_id);
                nameValuePairs.put("to_nickname",selected_post.nickname);
                nameValuePairs.put("msg",msg);
                return nameValuePairs;
            }
        };
        // Timeout of 50000 ms with zero retries, so each message gets one attempt and the backoff
        // multiplier has no effect.
        postReq.setRetryPolicy(new DefaultRetryPolicy(50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(postReq);
    }

    /**
     * This callback and the other ad callbacks below only log the event name under the "Ads" tag.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.i("Ads", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.i("Ads", "onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.i("Ads", "onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.i("Ads", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.i("Ads", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.i("Ads", "onRewardedVideoStarted");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
