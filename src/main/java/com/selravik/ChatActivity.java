/*
 * Shows one chat room, the one held in Common.selected_chat_room, and lets the user send text and
 * photo messages into it. onCreate sets up the toolbar, the background and a one-shot timer, then
 * start_chat wires the input box, connects Firebase and builds the list. Messages stream in from
 * chat_rooms/<chat_id>/chats through a child listener into ChatMessageAdapter, and each send also
 * updates both users' chat_rooms summary entries. Static fields let load_full_screen_image open a
 * photo overlay that the back button closes, and ad_countdown counts sends between show_ad calls.
 */
package com.selravik;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selravik.model.MasterChat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatActivity extends AppCompatActivity {

    /**
     * Request code for the photo chooser; onActivityResult matches it to start the upload.
     */
    private static final int RC_PHOTO_PICKER = 1;

    /**
     * Request code for ChangeBackgroundActivity, whose result carries background_url.
     */
    protected static final int MY_CHILD_ACTIVITY = 4002;
    /**
     * Passed to requestPermissions when storage access is missing at the moment the photo button
     * is tapped.
     */
    protected static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 17;

    // Firebase instance variables
    private FirebaseApp app;
    private FirebaseDatabase database;
    private DatabaseReference databaseRef;
    private FirebaseStorage storage;
    private StorageReference storageRef;

    private TextView chatterText;
    private RecyclerView messagesList;
    private ChatMessageAdapter adapter;

    private FloatingActionButton sendBtn;

    private EditText messageTxt;

    private ImageButton imageBtn;
    Toolbar toolbar;
    ImageView chat_bg;


    /**
     * These static view fields are reassigned in each onCreate, so they point at the most recently
     * created ChatActivity; the static load_full_screen_image can reach only these.
     */
    static public RelativeLayout loading_rl;

    static public ImageView fullscreen_imageView;
    static public RelativeLayout fullscreen_imageView_rl;

    static AQuery aq;
    static ProgressBar image_progress;
    /**
     * Counts text messages sent since show_ad was last called through this counter: each send
     * increments it, and onCreate, the typing check, a photo upload and the fullscreen viewer
     * reset it to 0.
     */
    static int ad_countdown;

    /**
     * One-shot timer that calls show_ad once after 4000 ms; its 1000 ms ticks do nothing. It is
     * cancelled in onStop and when back leaves the screen.
     */
    CountDownTimer ct_ad;

    /**
     * Handle of the room's message listener, kept so onDestroy can detach it.
     */
    ChildEventListener cel;

    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Set first so the static helpers and the listeners below, which take the activity as
        // context, use this instance.
        activity = this;

        ad_countdown = 0;

        aq =  new AQuery(this);


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Common.selected_chat_room must already be set; it supplies this title and every Firebase
        // path used on this screen.
        toolbar.setTitle(Common.selected_chat_room.nickname);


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


        // Default background when neither the room nor the preferences give one: chat_bg if
        // interested_in is 2, otherwise chat_bg1; the branches below may replace it.
        if(Common.prefs.getInt("interested_in",0)==2)
            ((ImageView)findViewById(R.id.chat_bg)).setImageDrawable(getResources().getDrawable(R.drawable.chat_bg));
        else
            ((ImageView)findViewById(R.id.chat_bg)).setImageDrawable(getResources().getDrawable(R.drawable.chat_bg1));




        ct_ad = new CountDownTimer(4000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                show_ad();
            }
        };
        ct_ad.start();

        image_progress = (ProgressBar) findViewById(R.id.image_progress);

        fullscreen_imageView = (ImageView) findViewById(R.id.fullscreen_imageView);
        fullscreen_imageView_rl = (RelativeLayout) findViewById(R.id.fullscreen_imageView_rl);

        Common.mDatabase = FirebaseDatabase.getInstance().getReference();
        loading_rl = (RelativeLayout) findViewById(R.id.loading_rl);


        chat_bg = (ImageView) findViewById(R.id.chat_bg);
        // Background precedence: the room's own background URL, else the default_background
        // preference, else the drawable set above. A copy in AQuery's file cache is shown
        // directly; otherwise the URL is fetched with chat_bg as the fallback image.
        if( Common.selected_chat_room.background!=null) {
            System.out.println(Common.selected_chat_room.background);
            File file = aq.getCachedFile(Common.selected_chat_room.background);
            if (file == null) {
                aq.id(chat_bg).visibility(View.VISIBLE)
                        .image(Common.selected_chat_room.background, false, true, 0, R.drawable.chat_bg).
                        backgroundColor(Color.parseColor("#00000000"));
            } else {
                // The cached room background is decoded at a target width of 500, while the
                // default-background branch below uses 200.
                aq.id(chat_bg).image(file, 500).backgroundColor(Color.parseColor("#00000000"));
            }
        }
        else if (!Common.prefs.getString("default_background", "").isEmpty()){
            String photo_url = Common.prefs.getString("default_background", "");
            File file = aq.getCachedFile(photo_url);
            if(file==null){
                aq.id(chat_bg).visibility(View.VISIBLE).image(photo_url, false, false, 0, R.drawable.chat_bg).backgroundColor(Color.parseColor("#00000000"));
            }
            else{
                aq.id(chat_bg).image(file, 200).backgroundColor(Color.parseColor("#00000000"));
            }


        }


        // The spinner stays up until the first message arrives or the one-time initial read ends,
        // whichever comes first.
        loading_rl.setVisibility(View.VISIBLE);
        start_chat();
    }

    /**
     * Finds the input views, adds the typing watcher, then calls initFirebase before initView; the
     * listener registered there uses the adapter that initView creates, which works because
     * Firebase delivers callbacks later on the main thread, after onCreate returns.
     */
    public void start_chat(){

        sendBtn = (FloatingActionButton) findViewById(R.id.sendBtn);
        messageTxt = (EditText) findViewById(R.id.messageTxt);
        messagesList = (RecyclerView) findViewById(R.id.messagesList);

        imageBtn = (ImageButton) findViewById(R.id.imageBtn);

        messageTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println(before + " : " + count + " : " + start);

                // Fires after more than three sends (ad_countdown of 4 or more) when text is
                // inserted without replacing any; typing one character gives before 0 and count 1,
                // which qualifies.
                if(ad_countdown>3 && (before<count) && before==0){
                    show_ad();
                    ad_countdown=0;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Initialize Firebase components
        initFirebase();

        // Initialize references to views
        initView();

        messagesList.setVisibility(View.VISIBLE);


    }



    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);


        messagesList.setHasFixedSize(false);
        messagesList.setLayoutManager(layoutManager);


        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only when storage permission is already granted at tap time;
                // otherwise this tap only requests the permission.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(activity, "Allow storage access to send photos.", Toast.LENGTH_SHORT).show();
                    }

                    // With or without the explanation, we request the permission.

                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    // Asks for a local JPEG through a chooser; the result comes back to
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
            public void onClick(View view) {

                // Whitespace-only input is ignored, and the trimmed text is what gets stored
                // everywhere below.
                if(!messageTxt.getText().toString().trim().isEmpty()) {


                    ChatMessage chat = new ChatMessage(messageTxt.getText().toString().trim(), Common.prefs.getString("nickname",""));

                    chat.from_user_id = Common.prefs.getString("userid","");

                    // Updates this user's summary entry for the room,
                    // users/<userid>/chat_rooms/<room uid>, with the last message and its time in
                    // epoch milliseconds.
                    FirebaseDatabase.getInstance().getReference().child("users").
                            child(Common.prefs.getString("userid", "")).
                            child("chat_rooms").
                            child(Common.selected_chat_room.uid).child("last_msg").setValue(messageTxt.getText().toString().trim());
                    FirebaseDatabase.getInstance().getReference().child("users").
                            child(Common.prefs.getString("userid", "")).
                            child("chat_rooms").
                            child(Common.selected_chat_room.uid).child("last_msg_time").setValue(new Date().getTime());


                    // Summary entry for the other participant: chat_id names the shared chat,
                    // while its stranger fields name this user and this user's room entry.
                    MasterChat mc = new MasterChat();
                    mc.chat_id = Common.selected_chat_room.chat_id;
                    mc.stranger_chat_room_id = Common.selected_chat_room.uid;
                    mc.stranger_id = Common.prefs.getString("userid","");
                    mc.nickname = Common.prefs.getString("nickname","") ;
                    mc.last_msg = messageTxt.getText().toString().trim();
                    mc.last_msg_time = new Date().getTime();

                    // setValue replaces the whole node
                    // users/<stranger_id>/chat_rooms/<stranger_chat_room_id>, so it holds only the
                    // fields set on mc.
                    FirebaseDatabase.getInstance().getReference().child("users").child(Common.selected_chat_room.stranger_id).child("chat_rooms").
                            child(Common.selected_chat_room.stranger_chat_room_id).
                            setValue(mc);


                    // push creates a unique, time-ordered key, and the child listener then
                    // delivers this message back into the list like any other.
                    databaseRef.push().setValue(chat);

                    // Clear input box
                    messageTxt.setText("");
                    ad_countdown++;
                }
            }
        });

        adapter = new ChatMessageAdapter(activity);


        messagesList.setAdapter(adapter);

        // Scrolls the list toward the end whenever the adapter reports inserted items.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                messagesList.smoothScrollToPosition(adapter.getItemCount());
            }
        });


    }

    private void initFirebase() {
        app = FirebaseApp.getInstance();
        database = FirebaseDatabase.getInstance(app);
        storage = FirebaseStorage.getInstance(app);


        // Get reference to 'chats' node
        databaseRef = database.getReference().child("chat_rooms").child(Common.selected_chat_room.chat_id).child("chats");


        // Add listener for new chat data
        System.out.println("databaseRef : " + databaseRef);


        // Only the 100 most recent messages are delivered at first, then each new one as it is
        // added, so a longer room shows just its tail.
        cel = databaseRef.limitToLast(100).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                ChatMessage chat = snapshot.getValue(ChatMessage.class);
                String messageKey = snapshot.getKey();
                // mMessageIds holds keys in the order first seen. An index of -1 marks a new
                // message for the adapter. The key is added only afterwards, so a new message is
                // always passed -1.
                int messageIndex = mMessageIds.indexOf(messageKey);

                // Hiding the spinner here covers rooms that have messages; the one-time read below
                // covers empty rooms, where onChildAdded never fires.
                adapter.addMessage(chat, messageIndex);
                loading_rl.setVisibility(View.GONE);
                if (messageIndex == -1) {
                    mMessageIds.add(messageKey);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An edited message is passed with its index in mMessageIds; a key not seen yet
                // gives -1 and is not recorded here.
                ChatMessage chat = dataSnapshot.getValue(ChatMessage.class);
                String messageKey = dataSnapshot.getKey();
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


        // One-time read of the whole chats node; it completes even for an empty room, and both its
        // success and its cancel path hide the spinner.
        databaseRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        System.out.println("We're done loading the initial " + dataSnapshot.getChildrenCount() + " items");
                        loading_rl.setVisibility(View.GONE);


                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        loading_rl.setVisibility(View.GONE);
                        Toast.makeText(activity, "Could not load the messages.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Message keys in the order first received; indexOf over this list maps a key to the position
     * handed to the adapter, where -1 means new.
     */
    private List<String> mMessageIds = new ArrayList<>();


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK) {
            // The object is named by a new push key and the URI's last path segment under
            // chat_photos_<app_name>, so uploads with the same segment never share one object.
            Uri selectedImageUri = data.getData();

            storageRef = storage.getReference("chat_photos" + "_" + getString(R.string.app_name));
            // The push key is generated only to name the file; nothing is written under it in the
            // database.
            StorageReference photoRef = storageRef.child(databaseRef.push().getKey() + "_" + selectedImageUri.getLastPathSegment());

            // The listener is scoped to the activity, so it is dropped when the activity stops; a
            // failed upload sends no message and shows nothing.
            photoRef.putFile(selectedImageUri).addOnSuccessListener(activity, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    // When the image has successfully uploaded, get its download URL
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();

                    // Send the download URL as a chat message
                    ChatMessage chat = new ChatMessage(downloadUrl.toString(), Common.prefs.getString("nickname",""));

                    // The summaries record the word Image rather than the URL; the message itself
                    // carries the download URL as its text.
                    FirebaseDatabase.getInstance().getReference().child("users").
                            child(Common.prefs.getString("userid", "")).
                            child("chat_rooms").
                            child(Common.selected_chat_room.uid).child("last_msg").setValue("Image");
                    FirebaseDatabase.getInstance().getReference().child("users").
                            child(Common.prefs.getString("userid", "")).
                            child("chat_rooms").
                            child(Common.selected_chat_room.uid).child("last_msg_time").setValue(new Date().getTime());


                    MasterChat mc = new MasterChat();
                    mc.chat_id = Common.selected_chat_room.chat_id;
                    mc.stranger_chat_room_id = Common.selected_chat_room.uid;
                    mc.stranger_id = Common.prefs.getString("userid","");
                    mc.nickname = Common.prefs.getString("nickname","") ;
                    mc.last_msg = "Image";
                    mc.last_msg_time = new Date().getTime();

                    FirebaseDatabase.getInstance().getReference().child("users").child(Common.selected_chat_room.stranger_id).child("chat_rooms").
                            child(Common.selected_chat_room.stranger_chat_room_id).
                            setValue(mc);


                    chat.from_user_id = Common.prefs.getString("userid","");


                    databaseRef.push().setValue(chat);
                    Toast.makeText(activity, "uploading image..", Toast.LENGTH_SHORT).show();

                    // Each successful photo send calls show_ad and restarts the text-send count.
                    show_ad();
                    ad_countdown=0;

                    messageTxt.setText("");
                }
            });


        }else if(requestCode == MY_CHILD_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // background_url from ChangeBackgroundActivity; it is written to this user's room
            // entry even when null, and Firebase setValue with null deletes that child.
            String returnValue= data.getStringExtra("background_url");

            FirebaseDatabase.getInstance().getReference().child("users").
                    child(Common.prefs.getString("userid", "")).
                    child("chat_rooms").
                    child(Common.selected_chat_room.uid).child("background").setValue(returnValue);

            // Only a non-null URL updates the in-memory room and the view; setbackground is posted
            // to the main looper so it runs on the UI thread.
            if(returnValue!=null){
                Common.selected_chat_room.background = returnValue;
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("UI thread", "I am the UI thread");
                        setbackground();
                    }
                };

                mainHandler.post(myRunnable);

            }
            System.out.println(returnValue);

        }
    }

    /**
     * Shows Common.selected_chat_room.background from AQuery's file cache when present, else
     * downloads it with chat_bg as the fallback; called after a new background is chosen.
     */
    public void setbackground(){
        File file = aq.getCachedFile(Common.selected_chat_room.background);
        System.out.println(Common.selected_chat_room.background);
        if(file==null){
            System.out.println("background file not found ");

            aq.id(chat_bg).image(Common.selected_chat_room.background, false, true, 0, R.drawable.chat_bg).backgroundColor(Color.parseColor("#00000000"));
        }
        else{
            System.out.println("background file found");
            aq.id(chat_bg).image(file, 500).backgroundColor(Color.parseColor("#00000000"));
        }
    }

    public void show_ad(){

    }

    @Override
    public void onBackPressed(){

        // Back first closes an open fullscreen photo; only when none is showing does it cancel the
        // timer and leave the screen.
        if (fullscreen_imageView_rl.getVisibility()==View.VISIBLE ){
            fullscreen_imageView_rl.setVisibility(View.GONE);
        }else {

            try {
                ct_ad.cancel();
            } catch (Exception e) {

            }
            super.onBackPressed();
        }

    }

    @Override
    public void onStop(){
        super.onStop();

        try{
            ct_ad.cancel();
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the message listener, so a closed screen no longer receives the room's messages.
        databaseRef.limitToLast(100).removeEventListener(cel);
    }


    /**
     * Static entry point that opens the fullscreen overlay for an image URL, using the views saved
     * by the latest onCreate. After more than two sends (ad_countdown of 3 or more) it calls
     * show_ad first and resets the count; the image then loads from cache when present, else from
     * the network while image_progress shows progress.
     */
    public static void load_full_screen_image(String image) {

        if (ad_countdown > 2) {
            ((ChatActivity) activity).show_ad();
            ad_countdown = 0;
        }
        File file = aq.getCachedFile(image);
        System.out.println(Common.selected_chat_room.background);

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_change_background) {

            Intent change_background_intent = new Intent(activity, ChangeBackgroundActivity.class);

            // The result arrives in onActivityResult under MY_CHILD_ACTIVITY with the chosen
            // background_url.
            startActivityForResult(change_background_intent, MY_CHILD_ACTIVITY);
            return true;
        }else
            return super.onOptionsItemSelected(item);
    }


}
