/*
 * Runs a one-to-one chat screen: it asks the server for a room, waits in the Firebase Realtime
 * Database until a second person has joined that room, then streams the room's messages into a
 * list and sends text and uploaded photos into it. Control flows from onCreate through
 * get_chat_id, whose server reply sets chat_id and calls check_if_can_start_chat. The room
 * listener vel then calls start_chat once both participants are present, and start_chat runs
 * initFirebase and initView. Each send also writes last_msg and last_msg_time under both
 * participants' users/<id>/chat_rooms entries. A static counter, a five-second timer and several
 * calls lead to show_ad, while static fields let the full-screen image viewer be driven without an
 * instance.
 */
package com.selravik;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.selravik.adapter.ChatMessageAdapter;
import com.selravik.model.ChatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewChatActivity extends AppCompatActivity {

    private FirebaseDatabase database;
    private DatabaseReference databaseRef;
    private FirebaseStorage storage;
    private StorageReference storageRef;

    /**
     * Static so that the static load_full_screen_image can reach the overlay without an instance;
     * each onCreate repoints these at the newest activity's views.
     */
    public static RelativeLayout fullscreen_imageView_rl;
    public static ImageView fullscreen_imageView;

    private TextView chatterText;
    private RecyclerView messagesList;
    private EditText messageTxt;
    private FloatingActionButton sendBtn;
    private ImageButton imageBtn;

    ImageView chat_bg;

    /**
     * Also static for load_full_screen_image, which hands it to AQuery as the progress indicator
     * while a full-size image loads.
     */
    static ProgressBar image_progress;

    private Button logoutBtn;

    private ChatMessageAdapter adapter;

    private static final int RC_PHOTO_PICKER = 1;

    private FirebaseApp app;

    /**
     * Set in onCreate and used as the Context for permission checks, toasts and the adapter;
     * load_full_screen_image casts it back to NewChatActivity to call show_ad.
     */
    public static Activity activity;

    /**
     * Room key returned by the server in get_chat_id; it stays null until that reply arrives,
     * which onDestroy checks before detaching vel.
     */
    String chat_id;

    Toolbar toolbar;

    static AQuery aq;

    /**
     * vel watches the room node until both participants exist; cel is the message listener, kept
     * so onDestroy can detach it.
     */
    ValueEventListener vel;

    ChildEventListener cel;

    /**
     * Filled in by vel: first_person_chat_room_id always ends up holding the current user's own
     * room entry id and second_person_chat_room_id the other person's, whichever slot the current
     * user occupies in the room.
     */
    String stranger_id,first_person_chat_room_id, second_person_chat_room_id;

    /**
     * Request code for ChangeBackgroundActivity; its result carries a background_url extra handled
     * in onActivityResult.
     */
    protected static final int MY_CHILD_ACTIVITY = 4002;

    protected static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 17;

    /**
     * Five-second timer started in onCreate and cancelled by onStop and by leaving via back, so it
     * reaches show_ad only if the user stays on screen that long.
     */
    CountDownTimer ct_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        activity = this;

        aq = new AQuery(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Placeholder title until vel looks up the other participant's nickname.
        toolbar.setTitle("KittyChat");
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // ad_countdown is static, so it is reset here to keep a count from an earlier chat screen
        // from carrying over.
        ad_countdown = 0;


        chat_bg = (ImageView) findViewById(R.id.chat_bg);
        image_progress = (ProgressBar) findViewById(R.id.image_progress);

        // A saved default_background URL takes priority; AQuery's cached file is used when one
        // exists, otherwise the URL is fetched with the chat_bg drawable as fallback.
        if (!Common.prefs.getString("default_background", "").isEmpty()) {
            String photo_url = Common.prefs.getString("default_background","");
            File file = aq.getCachedFile(photo_url);

            if (file == null) {
                aq.id(chat_bg).visibility(View.VISIBLE).image(photo_url, false, false, 0, R.drawable.chat_bg).backgroundColor(Color.parseColor("#00000000"));
            } else {
                aq.id(chat_bg).image(file, 200).backgroundColor(Color.parseColor("#00000000"));
            }

        } else {
            // Without a saved background the bundled image depends on interested_in: the value 2
            // selects chat_bg, and any other value, including the default 0, selects chat_bg1.
            if(Common.prefs.getInt("interested_in", 0) == 2){
                ((ImageView) findViewById(R.id.chat_bg)).setImageDrawable(getResources().getDrawable(R.drawable.chat_bg));
            }else{
                ((ImageView) findViewById(R.id.chat_bg)).setImageDrawable(getResources().getDrawable(R.drawable.chat_bg1));
            }
        }

        // Starts the asynchronous room request; vel is built below, but the reply is delivered on
        // the main thread only after onCreate returns, so vel exists by the time
        // check_if_can_start_chat attaches it.
        get_chat_id();



        Common.mDatabase = FirebaseDatabase.getInstance().getReference();
        vel = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Read unconditionally; a missing child gives null, which the check below treats
                // as not ready.
                String first_person =
                        dataSnapshot.child("first_person").getValue(String.class);
                String second_person = null;

                if(dataSnapshot.hasChild("second_person")) {
                    second_person =
                            dataSnapshot.child("second_person").getValue(String.class);

                    System.out.println("first_person: " + first_person + " & second_person: " + second_person);
                }

                // Waits until both names are present and non-empty; until then every room update
                // is ignored and the waiting layout stays shown.
                if(first_person != null && second_person != null && !first_person.isEmpty() && !second_person.isEmpty()){
                    stranger_id = "";
                    // Example: if the current user is second_person, the room's
                    // second_person_chat_room_id is this user's own entry, so it is stored in
                    // first_person_chat_room_id and the stranger is first_person; otherwise both
                    // ids are copied straight and the stranger is second_person.
                    if(second_person.equals(Common.prefs.getString("userid", ""))){
                        stranger_id = first_person;

                        second_person_chat_room_id =
                                dataSnapshot.child("first_person_chat_room_id").getValue(String.class);
                        first_person_chat_room_id =
                                dataSnapshot.child("second_person_chat_room_id").getValue(String.class);

                    }else{
                        first_person_chat_room_id =
                                dataSnapshot.child("first_person_chat_room_id").getValue(String.class);
                        second_person_chat_room_id =
                                dataSnapshot.child("second_person_chat_room_id").getValue(String.class);
                        stranger_id = second_person;

                    }

                    // One-time read of the stranger's profile that replaces the toolbar title with
                    // their nickname; a failed read leaves the placeholder title.
                    Common.mDatabase.child("users").child(stranger_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            toolbar.setTitle(
                                    dataSnapshot.child("nickname").getValue(String.class));
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // start_chat detaches vel, so this branch runs once per room.
                    start_chat();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };


        fullscreen_imageView = (ImageView) findViewById(R.id.fullscreen_imageView);
        fullscreen_imageView_rl = (RelativeLayout) findViewById(R.id.fullscreen_imageView_rl);

        findViewById(R.id.messagesList).setVisibility(View.GONE);
        findViewById(R.id.waiting_rl).setVisibility(View.VISIBLE);

         // 5000 ms in total with 1000 ms ticks; onTick does nothing and only onFinish matters.
         ct_ad = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        show_ad();
                    }
                };
        ct_ad.start();

    }



    public void  check_if_can_start_chat(){

        // Continuous listener on the room node: vel fires at once with the current data and again
        // on each change, so the chat starts whether the partner is already there or joins later.
        Common.mDatabase.child("chat_rooms").child(chat_id).addValueEventListener(vel);

    }

    public void start_chat(){
        // Detached first so that later room changes cannot call start_chat again and re-create the
        // listeners and adapter.
        Common.mDatabase.child("chat_rooms").child(chat_id).removeEventListener(vel);

        // Marks only this user's own room entry with Connected and the current time in
        // milliseconds; the stranger's entry is not written here.
        FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                .child("chat_rooms").child(first_person_chat_room_id).child("last_msg").setValue("Connected");

        FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                .child("chat_rooms").child(first_person_chat_room_id).child("last_msg_time").setValue(new Date().getTime());

        sendBtn = (FloatingActionButton) findViewById(R.id.sendBtn);
        messageTxt = (EditText) findViewById(R.id.messageTxt);
        messagesList = (RecyclerView) findViewById(R.id.messagesList);
        imageBtn = (ImageButton) findViewById(R.id.imageBtn);

        // initFirebase sets databaseRef before initView wires the send handler that pushes to it;
        // the child listener attached there fires on the main thread only after this call returns,
        // by which time initView has created the adapter it feeds.
        initFirebase();
        initView();

        findViewById(R.id.messagesList).setVisibility(View.VISIBLE);
        findViewById(R.id.waiting_rl).setVisibility(View.GONE);

    }


        /**
         * Keys of the messages already shown, in arrival order, so a key's index here matches the
         * position passed to the adapter.
         */
        private List<String> mMessageIds = new ArrayList<>();
        private void initView() {

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            messagesList.setHasFixedSize(false);
            messagesList.setLayoutManager(layoutManager);

            imageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A photo is only offered when READ_EXTERNAL_STORAGE is already granted;
                    // otherwise this tap just requests it, with a toast when the system suggests a
                    // rationale, and the user must tap again.
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(activity, "Allow storage access to send photos.", Toast.LENGTH_SHORT).show();
                        }
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {

                        // ACTION_GET_CONTENT with image/jpeg and EXTRA_LOCAL_ONLY limits the
                        // chooser to JPEG files already on the device; the result returns to
                        // onActivityResult under RC_PHOTO_PICKER.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(Intent.createChooser(intent, "Choose"), RC_PHOTO_PICKER);
                    }
                }
            });

            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace-only input is ignored; the trimmed text is what is sent and shown
                    // as last_msg.
                    if (!messageTxt.getText().toString().trim().isEmpty()) {
                        String msgg = messageTxt.getText().toString().trim();
                        ChatMessage chat = new ChatMessage(msgg,
                                Common.prefs.getString("nickname",""));
                        chat.from_user_id = Common.prefs.getString("userid","");

                        // Updates last_msg and last_msg_time in both participants' room entries,
                        // using the ids oriented by vel, before pushing the message itself.
                        FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                                .child("chat_rooms").child(first_person_chat_room_id).child("last_msg").setValue(msgg);

                        FirebaseDatabase.getInstance().getReference().child("users").child(stranger_id)
                                .child("chat_rooms").child(second_person_chat_room_id).child("last_msg").setValue(msgg);

                        FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                                .child("chat_rooms").child(first_person_chat_room_id).child("last_msg_time").setValue(new Date().getTime());

                        FirebaseDatabase.getInstance().getReference().child("users").child(stranger_id)
                                .child("chat_rooms").child(second_person_chat_room_id).child("last_msg_time").setValue(new Date().getTime());

                        // push() creates a new time-ordered unique key under chats, and cel then
                        // delivers the message back to this screen like any other.
                        databaseRef.push().setValue(chat);
                        messageTxt.setText("");


                        // Counts sent text messages: starting from 0, the first six sends raise it
                        // to 6, and the seventh sees 6 > 5, calls show_ad and resets it to 0.
                        if(ad_countdown > 5){

                            show_ad();

                            ad_countdown = 0;

                        }else{
                            ++ad_countdown;
                        }

                    }
                }
            });
            adapter = new ChatMessageAdapter(activity);

            messagesList.setAdapter(adapter);
            // On each insertion the list scrolls toward position adapter.getItemCount(), past the
            // newest item, so new messages come into view.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    messagesList.smoothScrollToPosition(adapter.getItemCount());
                }
            });
        }

        private void initFirebase() {
            // The default FirebaseApp serves both the Realtime Database and Storage; storage is
            // needed later by the photo upload path.
            app = FirebaseApp.getInstance();
            database = FirebaseDatabase.getInstance(app);
            storage = FirebaseStorage.getInstance(app);
            // Messages live under chat_rooms/<chat_id>/chats; databaseRef is also the source of
            // the push keys used for sends and photo file names.
            databaseRef = database.getReference().child("chat_rooms").child(chat_id).child("chats");

            // addChildEventListener returns the listener passed in, which is kept in cel for
            // removal in onDestroy.
            cel = databaseRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String s) {
                    ChatMessage chat = snapshot.getValue(ChatMessage.class);
                    String messageKey = snapshot.getKey();
                    // A new key yields -1 and only then is appended to mMessageIds; a key seen
                    // before passes its earlier index, so a repeated add refers to the same
                    // position.
                    int messageIndex = mMessageIds.indexOf(messageKey);

                    adapter.addMessage(chat, messageIndex);
                    if (messageIndex == -1) {
                        mMessageIds.add(messageKey);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    ChatMessage chat = dataSnapshot.getValue(ChatMessage.class);
                    String messageKey = dataSnapshot.getKey();
                    // Edited messages are passed with their stored index; a key never added gives
                    // -1 and, unlike in onChildAdded, is not recorded.
                    int messageIndex = mMessageIds.indexOf(messageKey);

                    adapter.addMessage(chat, messageIndex);

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }


        public void get_chat_id(){
            RequestQueue rq = Volley.newRequestQueue(activity);


            // POSTs the user's id and nickname to the server's get_me_room/ endpoint; the JSON
            // reply must contain chat_id.
            String url = getString(R.string.server_url) + "get_me_room/";
            StringRequest postReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply can arrive after the user has left; returning here keeps listeners
                    // from being attached for a finishing activity.
                    if(isFinishing()){
                        return;
                    }
                    try {
                        System.out.println(response);
                        JSONObject json_obj = new JSONObject(response);



                        // A reply without chat_id, unparsable JSON and a network error all show
                        // the same toast and close the screen.
                        if(json_obj.has("chat_id")){
                            chat_id = json_obj.getString("chat_id");

                            check_if_can_start_chat();
                        }else{
                            Toast.makeText(activity, "Could not start a chat, try again.", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "Could not start a chat, try again.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(activity, "Could not start a chat, try again.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> nameValuePairs = new HashMap<>();
                    nameValuePairs.put("id", Common.prefs.getString("userid", ""));
                    nameValuePairs.put("nickname", Common.prefs.getString("nickname",""));
                    return nameValuePairs;
                }

            };

            // 50000 ms timeout with 0 retries, so a slow room match is waited on once and the
            // request is never sent twice.
            postReq.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            rq.add(postReq);


        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // The photo path relies on initFirebase having set storage and databaseRef, which
            // holds because imageBtn is only wired in initView.
            if (requestCode == RC_PHOTO_PICKER) {

                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = data.getData();

                    // Get a reference to store file at chat_photos_<app name>/<new key>_<FILENAME>
                    storageRef = storage.getReference(
                            "chat_photos_" + getString(R.string.app_name));
                    // A fresh push key is generated here only to make the file name unique;
                    // nothing is written at that key, and the message gets its own push key below.
                    StorageReference photoRef = storageRef.child(databaseRef.push().getKey() + "_" + selectedImageUri.getLastPathSegment());

                    // Upload file to Firebase Storage
                    photoRef.putFile(selectedImageUri)
                            .addOnSuccessListener(activity, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                    // The message text is the download URL, so image messages are
                                    // stored as URL strings in the same ChatMessage shape as text.
                                    final Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                    ChatMessage chat = new ChatMessage(downloadUrl.toString(),
                                            Common.prefs.getString("nickname",""));
                                    chat.from_user_id = Common.prefs.getString("userid","");

                                    FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                                            .child("chat_rooms").child(first_person_chat_room_id).child("last_msg").setValue("Image");

                                    FirebaseDatabase.getInstance().getReference().child("users").child(stranger_id)
                                            .child("chat_rooms").child(second_person_chat_room_id).child("last_msg").setValue("Image");

                                    FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid",""))
                                            .child("chat_rooms").child(first_person_chat_room_id).child("last_msg_time").setValue(new Date().getTime());

                                    FirebaseDatabase.getInstance().getReference().child("users").child(stranger_id)
                                            .child("chat_rooms").child(second_person_chat_room_id).child("last_msg_time").setValue(new Date().getTime());


                                    databaseRef.push().setValue(chat);
                                    Toast.makeText(activity, "uploading image..", Toast.LENGTH_SHORT).show();
                                    messageTxt.setText("");

                                        // Each successful photo upload calls show_ad and resets
                                        // the counter, whatever its current value.
                                        show_ad();


                                        ad_countdown = 0;

                                }
                            });
                }
            }


            // Background path: a null background_url is ignored; otherwise setbackground runs
            // through a main-looper Handler post, after the current result handling returns.
            if (requestCode == MY_CHILD_ACTIVITY) {
                if (resultCode == RESULT_OK) {
                    final String returnValue = data.getStringExtra("background_url");
                    if(returnValue != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Log.d("UI thread", "I am the UI thread");

                                setbackground(returnValue);
                            }
                        };

                        mainHandler.post(myRunnable);
                    }
                    System.out.println(returnValue);
                }
            }
        }


    public void setbackground(String returnValue){

        // Uses AQuery's cached copy when one exists for the URL, otherwise loads it from the
        // network with chat_bg as the fallback drawable.
        File file = aq.getCachedFile(returnValue);


        System.out.println(returnValue);
        if (file == null) {
            System.out.println("background file not found ");
            aq.id(chat_bg).image(returnValue, false, true, 0, R.drawable.chat_bg).backgroundColor(Color.parseColor("#00000000"));
        } else {
            System.out.println("background file found");
            aq.id(chat_bg).image(file, 500).backgroundColor(Color.parseColor("#00000000"));
        }

    }

    /**
     * Static counter shared by every instance: text sends show the ad when it is above 5, the
     * full-screen viewer when it is above 2, and photo uploads every time.
     */
    static int ad_countdown;


    @Override
    public void onBackPressed() {

          // Back first closes an open full-screen image; only a back press with the overlay hidden
          // cancels the timer and leaves.
          if(fullscreen_imageView_rl.getVisibility() == View.VISIBLE){
              fullscreen_imageView_rl.setVisibility(View.GONE);
          }else {
              try{
                  ct_ad.cancel();

              } catch (Exception e) {

              }

              super.onBackPressed();
          }

    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            ct_ad.cancel();

        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chat_id != null) {
            // chat_id stays null if the server request never succeeded; vel is removed again here
            // because start_chat may never have run.
            Common.mDatabase.child("chat_rooms").child(chat_id).removeEventListener(vel);
        }
        if (cel != null) {
            // cel is only set once start_chat has run, which also set databaseRef.
            databaseRef.removeEventListener(cel);
        }
    }

    public  static void load_full_screen_image(String image){

        // Shares ad_countdown with the send button: opening an image when the count is 3 or more
        // shows the ad and resets it, while opening alone never increments it.
        if(ad_countdown > 2) {
            ((NewChatActivity)activity).show_ad();

            ad_countdown = 0;
        }


        // The cached file is used when AQuery has one; otherwise the URL is fetched with
        // image_progress shown, and the overlay is made visible right away in both cases.
        File file = aq.getCachedFile(image);
        System.out.println(image);
        if (file == null) {
            System.out.println("image msg file not found ");
            aq.id(fullscreen_imageView).progress(image_progress).image(image, false, false).backgroundColor(Color.parseColor("#000000"));
        } else {
            System.out.println("image msg file found");
            aq.id(fullscreen_imageView).progress(image_progress).image(file, 500).backgroundColor(Color.parseColor("#000000"));
        }

        fullscreen_imageView_rl.setVisibility(View.VISIBLE);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    public void show_ad(){}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Opens ChangeBackgroundActivity for a result under MY_CHILD_ACTIVITY; the chosen URL
        // comes back through onActivityResult to setbackground.
        if (item.getItemId() == R.id.action_change_background) {
            Intent change_background_intent = new Intent(activity, ChangeBackgroundActivity.class);
            startActivityForResult(change_background_intent, MY_CHILD_ACTIVITY);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
