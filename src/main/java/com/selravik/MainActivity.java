/*
 * Builds the tabbed main screen and carries a background change into shared preferences. onCreate
 * puts three fragments and their titles into a ViewPager and binds the TabLayout to it.
 * go_to_change_background starts ChangeBackgroundActivity. onActivityResult then stores the
 * returned URL under default_background through Common.editor.
 */
package com.selravik;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selravik.fragment.ChatFragment;
import com.selravik.fragment.SettingsFragment;
import com.selravik.fragment.TopicFragment;

/**
 * Main screen: the chats, topics and settings in tabs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that links onActivityResult back to the background picker launch; only results
     * carrying this code are read.
     */
    protected static final int MY_CHILD_ACTIVITY = 4002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        // getItem returns these instances by position, and titles is read with the same index, so
        // the two arrays must stay the same length and order.
        final Fragment[] fragments = {new ChatFragment(), new TopicFragment(), new SettingsFragment()};
        final String[] titles = {"Chats", "Topics", "Settings"};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every tab's fragment alive whichever tab is shown,
        // so swiping never tears down their views or database listeners.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * The chosen background's URL comes back in onActivityResult and becomes the default one.
     */
    public void go_to_change_background() {
        startActivityForResult(new Intent(this, ChangeBackgroundActivity.class), MY_CHILD_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extras are read only for RESULT_OK with this request code; a cancelled pick is
        // ignored and the stored default stays as it was.
        if (requestCode == MY_CHILD_ACTIVITY && resultCode == RESULT_OK) {
            String background_url = data.getStringExtra("background_url");
            if (background_url != null) {
                // A missing URL extra also leaves the stored default untouched.
                Common.editor.putString("default_background", background_url).commit();
            }
        }
    }
}
