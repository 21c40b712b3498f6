/*
 * Shows the speaker notes of the current slide as a column of TextViews and refreshes them through
 * a background task. updateNotes only records the wanted index and starts a NotesUpdater if none
 * is pending. That task waits until the activity's finger-touched flag clears, plus a short pause,
 * then fills the views on the UI thread for whatever index was recorded last. Calls that arrive
 * while a task is pending therefore merge into one update, and TextViews are reused, with surplus
 * ones hidden rather than removed.
 */
package de.mivivan.activities.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.R;
import de.mivivan.Services;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.activities.PresentationActivity;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;

import java.util.ArrayList;

public class PresentationNotesFragment extends SherlockFragment {

    private int notesPosition;
    private NotesUpdater notesUpdater;
    private int fontSize;
    private String[] emptyNotes;

    private LinearLayout notesLayout;
    private ArrayList<TextView> notesList;

    private PresentationActivity activity;
    private Presentation presentation;


    public static PresentationNotesFragment newInstance(int selection) {
        PresentationNotesFragment p = new PresentationNotesFragment();
        Bundle b = new Bundle();
        b.putInt("selection", selection);
        p.setArguments(b);

        return p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (PresentationActivity) getSherlockActivity();
        this.presentation = PresentationMgr.getInstance().getPresentation();
        this.notesList = new ArrayList<TextView>();
        // The font size preference is stored as a string and parsed here; setTextSize later treats
        // it as scaled pixels.
        this.fontSize = Integer.valueOf(PreferencesMgr.getInstance().getString(PreferencesActivity.NOTES_FONT_SIZE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.presentation_notes, null);
        this.notesLayout = (LinearLayout) v.findViewById(R.id.presentation_linearLayout_notes);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int selection = getArguments().getInt("selection");
        // Routing the initial index through updateNotes means the first fill also waits for the
        // delay.
        this.updateNotes(selection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selection", this.notesPosition);
    }


    /**
     * Example: calls with 3, 4 and 5 while a task is pending start no new task, and the pending
     * one shows the notes of 5.
     */
    public void updateNotes(int position) {
        this.notesPosition = position;
        if (this.notesUpdater == null) {
            this.notesUpdater = new NotesUpdater();
            AsyncTaskExecutionHelper.executeParallel(this.notesUpdater);
        }
    }


    /**
     * Builds the one-entry placeholder array on first use and returns that same array afterwards.
     */
    private String[] getEmptyNotesArray() {
        if (this.emptyNotes == null) {
            this.emptyNotes = new String[] { PreferencesMgr.getApplicationContext()
                                                           .getString(R.string.fragment_presentation_notes_no_notes_inserted) };
        }

        return this.emptyNotes;
    }

    private class NotesUpdater extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Wartet, bis der Finger die Galerie loslaesst, und dann noch kurz
            while (activity.isFingerTouched()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }

            try {
                // The extra 400 ms after release lets the gallery settle before the notes change.
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that a later updateNotes call starts a fresh task.
            PresentationNotesFragment.this.notesUpdater = null;

            String[] notes = PresentationNotesFragment.this.presentation.getNotes(notesPosition);
            if (notes.length == 0) {
                notes = PresentationNotesFragment.this.getEmptyNotesArray();
            }

            // Only adds views, so notesList and notesLayout grow together and never shrink; with
            // three notes and one existing view, two are added. The loops below rely on
            // notesLayout's children being exactly these views in order.
            while (notes.length > PresentationNotesFragment.this.notesList.size()) {
                TextView tv = (TextView) Services.layoutInflator.inflate(R.layout.notes_text_view, null);
                tv.setTextSize(PresentationNotesFragment.this.fontSize);
                PresentationNotesFragment.this.notesList.add(tv);
                PresentationNotesFragment.this.notesLayout.addView(tv);
            }

            int i;
            for (i = 0; i < notes.length; i++) {
                TextView tv = (TextView) PresentationNotesFragment.this.notesLayout.getChildAt(i);
                tv.setText(notes[i]);
                tv.setVisibility(View.VISIBLE);
            }

            // Example: if four notes were shown and now there are two, children 2 and 3 are set to
            // GONE.
            for (i = notes.length; i < PresentationNotesFragment.this.notesLayout.getChildCount(); i++) {
                PresentationNotesFragment.this.notesLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

}
