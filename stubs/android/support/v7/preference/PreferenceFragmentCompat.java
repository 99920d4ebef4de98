// Stands in for the Android support library (preference-v7): PreferenceFragmentCompat, with the
// obfuscated member names the app calls. It runs on the framework's android.app.Fragment and
// shows the preference screen in a framework ListView.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment
{
    /** The preference manager; set in onCreate. */
    protected d a;
    /** A screen has been set. */
    protected boolean b;
    /** The list view exists, so a screen set from now on is bound through message 1. */
    protected boolean c;
    /** Message 1 binds the current screen into the fragment's list view. */
    protected final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1)
        {
            bind();
        }
        return true;
    });

    /** onCreatePreferences: called from onCreate; sets the screen. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        a = new d(getActivity());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new ListView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (b)
        {
            bind();
        }
        c = true;
    }

    /** getPreferenceScreen(). */
    public PreferenceScreen b()
    {
        return a.c;
    }

    /** findPreference(CharSequence): null when the screen has no such key. */
    public Preference a(CharSequence key)
    {
        // With no screen set this throws a NullPointerException, where the support fragment
        // returns null.
        return b().c(key);
    }

    private void bind()
    {
        ListView list = (ListView) getView();
        list.setAdapter(new ArrayAdapter<Preference>(getActivity(), 0, b().preferences)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return getItem(position).getView(parent);
            }
        });
        // A tap only runs the row's onClick, and no preference click listener or
        // onPreferenceTreeClick is asked first as in the support fragment.
        list.setOnItemClickListener((parent, row, position, id) -> ((Preference) parent.getItemAtPosition(position)).onClick());
    }
}
