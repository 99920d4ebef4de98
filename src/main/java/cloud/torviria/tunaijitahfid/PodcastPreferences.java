/*
 * Settings screen that shows a PodcastPreferencesFragment in its layout's podcast_pref_content
 * container, makes the layout's toolbar its action bar when one is found, and closes when the home
 * item is chosen. A static helper lets other components read the stored default play mode.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Gives STREAM when no preferences are returned or DEFAULT_PLAY_MODE is unset; a stored string
     * that is not a PlayMode name makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = android.support.v7.preference.d.a(context);

        if (prefs != null)
        {
            String defaultPlayModeString = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(defaultPlayModeString);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // The toolbar is used in place of an action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.a();

            actionBar.c(false);
            actionBar.b();

            actionBar.a(true);
            actionBar.b(true);

            actionBar.a(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // After finish the item still goes to super, whose result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // AdHelper.release is called on every stop, not only when the activity is destroyed.
        AdHelper.release(this);
    }
}
