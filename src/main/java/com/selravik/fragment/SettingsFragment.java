/*
 * Builds a settings screen whose rows open a nickname popup, the app's store page, a share chooser
 * or an email chooser, or ask MainActivity to change the wallpaper. It also shows the app version.
 * A saved nickname is written both to users/<userid>/nickname in Firebase and to the shared
 * preferences in Common. onResume refreshes the background preview from preferences. It uses a
 * cached image file, a download, or a built-in drawable chosen by the interested_in preference.
 */
package com.selravik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.firebase.database.FirebaseDatabase;
import com.selravik.Common;
import com.selravik.MainActivity;
import com.selravik.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class SettingsFragment extends Fragment {
    /**
     * Set to true when the nickname popup is shown and reset by its cancel and dismiss listeners,
     * so repeated taps cannot open a second popup.
     */
    private boolean dialog_showing = false;
    Activity activity;
    private static final int REQUEST_INVITE = 0;
    CircleImageView default_bg_iv;
    View rootView;
    /**
     * Bound to the hosting activity and used in onResume to load the background preview.
     */
    AQuery aq;


    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setAppVersion and the nickname Snackbar look up or attach to
        // this view later.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        activity = getActivity();
        aq = new AQuery(activity);
        default_bg_iv = (CircleImageView) rootView.findViewById(R.id.default_bg_iv);
        rootView.findViewById(R.id.change_nickname_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_popup_to_change_nickname();

            }
        });
        rootView.findViewById(R.id.rate_us_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateus();

            }
        });
        rootView.findViewById(R.id.invite_friends_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClicked();

            }
        });
        rootView.findViewById(R.id.contact_developer_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contact_developer();

            }
        });
        // The click casts the host to MainActivity, so this fragment only works inside that
        // activity; any other host throws ClassCastException on tap.
        rootView.findViewById(R.id.change_wallpaper_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) activity).go_to_change_background();

            }
        });
        // Called after rootView is assigned, since it looks up version_tv inside it.
        setAppVersion(activity);
        return rootView;
    }

    /**
     * Shows a title-less popup prefilled with the stored nickname and saves the edited value when
     * the action button is pressed; the flag and listeners follow the same guard pattern as the
     * other popups.
     */
    public void show_popup_to_change_nickname() {
        final Dialog dialog = new Dialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View add_popup_view = inflater.inflate(R.layout.popup_change_nickname, null);
        add_popup_view.setVisibility(View.VISIBLE);
        final EditText title_et = (EditText) add_popup_view.findViewById(R.id.title_et);
        TextView action_btn_tv = (TextView) add_popup_view.findViewById(R.id.action_btn_tv);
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
        // Prefilled from preferences; shows an empty field when no nickname was stored.
        title_et.setText(Common.prefs.getString("nickname", ""));
        action_btn_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input just closes the dialog without saving; whitespace-only text is not
                // empty and is saved as is.
                if (!title_et.getText().toString().isEmpty()) {
                    // The remote value is written first, then the local preference; commit writes
                    // the preference synchronously.
                    FirebaseDatabase.getInstance().getReference().child("users").child(Common.prefs.getString("userid", "")).child("nickname").setValue(title_et.getText().toString());
                    Common.editor.putString("nickname", title_et.getText().toString()).commit();
                    Snackbar.make(rootView, "Your nick name has been changed successfully.", Snackbar.LENGTH_SHORT).show();


                }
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
        // The new dialog is never showing yet, so the dialog_showing flag is what prevents a
        // duplicate.
        if (!dialog.isShowing() && !dialog_showing) {
            dialog_showing = true;
            dialog.show();
        }
    }

    private void setAppVersion(Context context) {
        try {
            String verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Removes every letter and hyphen from the version name, e.g. "1.4.2-beta" becomes
            // "1.4.2"; if the package lookup fails, the version text is left unchanged.
            String ver = verName.replaceAll("[a-zA-Z]|-", "");
            ((TextView) rootView.findViewById(R.id.version_tv)).setText(ver);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void rateus() {
        // The market: scheme is handled by an installed store app; when none can handle it, the
        // catch below opens the web page for the same package id.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
        }
    }

    private void onInviteClicked() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "KittyChat");
            String sAux = "\nLet me recommend you this application. Find new friends & chat with them whatever you want. its awesome, give it a try\n\n";
            // Appends the store link for this package, so the shared text always points to the
            // installed app's listing.
            sAux = sAux + "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + " \n\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            // Any failure to start the chooser is swallowed, and nothing is shown to the user.
            startActivity(Intent.createChooser(i, "choose one"));
        } catch (Exception e) {
        }

    }

    public void contact_developer() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        String TO[] = {"developer@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Query");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");


        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            // Shown instead of crashing when starting the chooser throws
            // ActivityNotFoundException.
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default_background preference holds an image URL; an empty value means no custom
        // wallpaper has been chosen.
        if (!Common.prefs.getString("default_background", "").isEmpty()) {
            String photo_url = Common.prefs.getString("default_background", "");
            // getCachedFile returns null when the URL has not been cached yet, which picks the
            // download branch below.
            File file = aq.getCachedFile(photo_url);
            if (file == null) {
                // Downloads with memory and file caching off and falls back to chat_bg on failure;
                // the transparent background keeps the circular view from showing a fill colour.
                aq.id(default_bg_iv).visibility(View.VISIBLE).image(photo_url, false, false, 0, R.drawable.chat_bg).backgroundColor(Color.parseColor("#00000000"));

            } else {
                // Loads the cached file scaled to a target width of 200 pixels.
                aq.id(default_bg_iv).image(file, 200).backgroundColor(Color.parseColor("#00000000"));

            }
        } else {
            // An interested_in value of 2 selects chat_bg; any other value, including the default
            // 0 when the preference is unset, selects chat_bg1.
            if (Common.prefs.getInt("interested_in", 0) == 2) {
                default_bg_iv.setImageDrawable(getResources().getDrawable(R.drawable.chat_bg));
            } else {
                default_bg_iv.setImageDrawable(getResources().getDrawable(R.drawable.chat_bg1));
            }
        }

    }
}
