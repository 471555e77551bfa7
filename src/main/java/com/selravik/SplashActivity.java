/*
 * Acts as the app's entry screen, deciding between forwarding a signed-in Firebase user and
 * collecting profile details from a new one. On start, an existing user gets the current messaging
 * token written under their users record and is sent to MainActivity after a 500 ms delay;
 * otherwise a form asks for a nickname, a gender and an interest. Gender and interest are chosen
 * from panels that slide up over a dimming overlay, and closing a panel or editing the nickname
 * re-checks whether the start button is enabled. Pressing start builds a unique email from the
 * nickname and the current time, then creates an account with a random password. On success it
 * writes a User record and token, saves the choices through Common.editor and opens MainActivity.
 * Separately, onCreate asks ForceUpdateChecker to check, and its callback may show a dialog
 * offering to open an update link.
 */
package com.selravik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selravik.Utils.ForceUpdateChecker;
import com.selravik.model.User;

import java.security.SecureRandom;
import java.util.Date;

/**
 * Implements the checker's listener so that ForceUpdateChecker can call onUpdateNeeded on this
 * activity.
 */
public class SplashActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Static and reassigned in every onCreate; onStart and the sign-up callback read it, so it
     * must be set before either runs.
     */
    private static FirebaseAuth mAuth;

    TextView male_btn, female_btn;
    TextView interest_in_male_btn, interest_in_female_btn, interest_in_no_specific_btn;
    TextView gender_tv, interest_in_tv;
    /**
     * Stays 0 until a gender is picked, then becomes 1 for male or 2 for female; the start button
     * requires a value above 0.
     */
    int selected_gender;
    /**
     * Defaults to 0, so skipping the interest panel is saved the same as choosing "Interest Not
     * Specified"; 1 is male and 2 is female.
     */
    int interested_in_selected;

    TextView get_start_btn;
    EditText username_et;

    Activity activity;
    LinearLayout gender_ll;
    LinearLayout interested_in_ll;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Built once in onCreate and reused by both the returning-user timer and the sign-up success
     * path.
     */
    Intent main_intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        activity = this;
        mAuth = FirebaseAuth.getInstance();


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        main_intent = new Intent(activity, MainActivity.class);
        String refreshedToken = FirebaseInstanceId.getInstance().getId();
        System.out.println(refreshedToken);

        // Runs before any view is bound; the dialog its callback may open does not depend on the
        // form.
        ForceUpdateChecker.with(SplashActivity.this).onUpdateNeeded(this).check();


        get_start_btn = (TextView) findViewById(R.id.get_start_btn);
        username_et = (EditText) findViewById(R.id.username_et);
        gender_ll = (LinearLayout) findViewById(R.id.gender_ll);
        male_btn = (TextView) findViewById(R.id.male_btn);
        female_btn = (TextView) findViewById(R.id.female_btn);
        gender_tv = (TextView) findViewById(R.id.gender_tv);
        interested_in_ll = (LinearLayout) findViewById(R.id.interested_in_ll);
        interest_in_male_btn = (TextView) findViewById(R.id.interest_in_male_btn);
        interest_in_female_btn = (TextView) findViewById(R.id.interest_in_female_btn);
        interest_in_no_specific_btn = (TextView) findViewById(R.id.interest_in_no_specific_btn);
        interest_in_tv = (TextView) findViewById(R.id.interest_in_tv);

        // Only afterTextChanged does work: each edit re-runs the enable check, so clearing the
        // nickname greys the button again.
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                check_n_update_btn_color();
            }
        };
        username_et.addTextChangedListener(tw);



        interest_in_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_interested_in_popup();
            }
        });

        interest_in_male_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These codes are stored unchanged as User.interested_in and under the
                // "interested_in" key.
                interested_in_selected = 1;
                interest_in_tv.setText("Interested in Male");
                hide_interested_in_popup();
            }
        });
        interest_in_female_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interested_in_selected = 2;
                interest_in_tv.setText("Interested in Female");
                hide_interested_in_popup();
            }
        });
        interest_in_no_specific_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interested_in_selected = 0;
                interest_in_tv.setText("Interest Not Specified");
                hide_interested_in_popup();
            }
        });


        gender_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_gender_popup();
            }
        });
        male_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected_gender = 1;
                gender_tv.setText("Male");
                hide_gender_popup();
            }
        });
        female_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected_gender = 2;
                gender_tv.setText("Female");
                hide_gender_popup();
            }
        });

        // The overlay is only visible while a panel is open, because the show methods make it
        // visible and the hide methods set it to GONE. A tap on it closes the gender panel if that
        // one is showing, otherwise the interest panel.
        findViewById(R.id.disable_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(gender_ll.getVisibility()==View.VISIBLE) {
                    hide_gender_popup();
                } else {
                    hide_interested_in_popup();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the current user is read again each
        // time, not only on first launch.
        Common.currentUser = mAuth.getCurrentUser();

        System.out.println("currentUser");
        System.out.println(Common.currentUser);

        // Returning user: the form is replaced by the progress bar, and no nickname or gender is
        // needed.
        if(Common.currentUser != null) {
            findViewById(R.id.details_ll).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            Common.mDatabase = FirebaseDatabase.getInstance().getReference();
            // The token write is skipped while no token is available; a later onStart writes it
            // once one exists.
            if(FirebaseInstanceId.getInstance().getToken()!=null) {
                Common.mDatabase.child("users").child(Common.currentUser.getUid()).child("fcm_token").setValue(FirebaseInstanceId.getInstance().getToken());
            }


            // Interval and total are both 500 ms, so onTick does nothing and onFinish fires once
            // after about half a second.
            CountDownTimer ct = new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {

                    startActivity(main_intent);
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish();
                }
            };
            ct.start();

        } else {
            // No signed-in user: the details form is shown and the spinner hidden.
            findViewById(R.id.details_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);

        }
    }

    public void check_n_update_btn_color() {
        // The button is only active once a gender is chosen and the trimmed nickname is not blank.
        // Interest 0 ("not specified") is a valid choice. The click listener is attached again on
        // each call and removed when the button is inactive, so a greyed button ignores taps.
        if (selected_gender>0 && !username_et.getText().toString().trim().isEmpty()) {
            get_start_btn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            get_start_btn.setTextColor(Color.parseColor("#ffffff"));
            get_start_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    findViewById(R.id.details_ll).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    String new_email = username_et.getText().toString().trim().replaceAll(" ", "") + (new Date()).getTime() + "@users.example";

                    // The form stays hidden until the sign-up callback runs; its failure branch
                    // shows the form again.
                    create_uuid_on_firebase(new_email);

                }
            });
        } else {
            get_start_btn.setBackgroundColor(Color.parseColor("#dddddd"));
            get_start_btn.setTextColor(Color.parseColor("#999999"));
            get_start_btn.setOnClickListener(null);
        }
    }

    public void show_gender_popup() {
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_up);
        gender_ll.startAnimation(bottomUp);
        gender_ll.setVisibility(View.VISIBLE);


        // The overlay fades in over 300 ms while the panel slides up, so taps outside the panel
        // land on the overlay.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        findViewById(R.id.disable_rl).startAnimation(anim);
        findViewById(R.id.disable_rl).setVisibility(View.VISIBLE);
    }

    public void show_interested_in_popup() {
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_up);
        interested_in_ll.startAnimation(bottomUp);
        interested_in_ll.setVisibility(View.VISIBLE);


        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        findViewById(R.id.disable_rl).startAnimation(anim);
        findViewById(R.id.disable_rl).setVisibility(View.VISIBLE);
    }

    public void hide_gender_popup() {
        Animation bottomdown = AnimationUtils.loadAnimation(activity,
                R.anim.slide_down);
        gender_ll.startAnimation(bottomdown);
        gender_ll.setVisibility(View.GONE);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(300);
        findViewById(R.id.disable_rl).startAnimation(anim);
        findViewById(R.id.disable_rl).setVisibility(View.GONE);
        // Re-checked after closing, because the gender just chosen may now enable the button.
        check_n_update_btn_color();
    }

    public void hide_interested_in_popup() {
        Animation bottomdown = AnimationUtils.loadAnimation(activity,
                R.anim.slide_down);
        interested_in_ll.startAnimation(bottomdown);
        interested_in_ll.setVisibility(View.GONE);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(300);
        findViewById(R.id.disable_rl).startAnimation(anim);
        findViewById(R.id.disable_rl).setVisibility(View.GONE);
        // Interest does not affect the enable rule, but re-checking here keeps the button state
        // consistent after any panel closes.
        check_n_update_btn_color();
    }

    public void create_uuid_on_firebase(String email) {

        // The generated password is not kept anywhere in this class, so the account is only usable
        // through the session this call signs in.
        mAuth.createUserWithEmailAndPassword(email, generate_password())
            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d("SignUP", "createUserWithEmail:success");
                        Common.currentUser = mAuth.getCurrentUser();

                        // The reference can still be null here, because onStart only sets it when
                        // a user was already signed in.
                        if(Common.mDatabase==null) {
                            Common.mDatabase = FirebaseDatabase.getInstance().getReference();
                        }

                        String deviceId = Common.currentUser.getUid();

                        User u = new User();
                        // The nickname is saved as typed, without the trimming and space removal
                        // applied to the email.
                        u.nickname = username_et.getText().toString();
                        u.gender = selected_gender;
                        u.interested_in = interested_in_selected;

                        findViewById(R.id.details_ll).setVisibility(View.GONE);
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                        // setValue on users/<uid> replaces the whole node, so the User object is
                        // written first and fcm_token afterwards; the reverse order would erase
                        // the token.
                        Common.mDatabase.child("users").child(deviceId).setValue(u);
                        Common.mDatabase.child("users").child(Common.currentUser.getUid()).child("fcm_token").setValue(FirebaseInstanceId.getInstance().getToken());

                        // The user id, nickname, gender and interest are saved with one commit
                        // each.
                        Common.editor.putString("userid", deviceId).commit();
                        Common.editor.putString("nickname", u.nickname).commit();
                        Common.editor.putInt("gender", u.gender).commit();
                        Common.editor.putInt("interested_in", u.interested_in).commit();

                        // Same hand-off as for a returning user: MainActivity opens and this
                        // screen leaves the back stack.
                        startActivity(main_intent);
                        finish();

                    } else {
                        System.out.println("MYERROR: " + task.getException());
                        // A collision needs an email that already exists, which here means the
                        // same space-free nickname and the same millisecond.
                        if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                            Toast.makeText(SplashActivity.this, "User with this email already exist.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("SignUp", "createUserWithEmail:failure", task.getException());
                            Toast.makeText(SplashActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Shows the form again, so the user can retry.
                        findViewById(R.id.details_ll).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);

                    }
                }
            });

    }

    /**
     * Example: 32 random bytes are 256 bits, which URL-safe Base64 without padding turns into 43
     * characters. It uses '-' and '_' in place of '+' and '/', and has no line breaks.
     */
    private static String generate_password() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        System.out.println("onUpdateNeeded Called");
        // The positive button opens the link; the negative button's handler is empty, so it only
        // dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        // FLAG_ACTIVITY_NEW_TASK lets the view intent open the link in its own task rather than on
        // top of this screen's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
