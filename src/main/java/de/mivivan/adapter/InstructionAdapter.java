/*
 * Fills a string list adapter with the lines of a remote chapter text file, downloaded in the
 * background. The constructor starts the download in parallel. The background step reads the file
 * line by line, and the resulting list is added to the adapter on the UI thread.
 */
package de.mivivan.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ArrayAdapter;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.Compatibility;
import de.mivivan.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstructionAdapter extends ArrayAdapter<String> {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InstructionAdapter(final Context context, final int id) {
        super(context, id);
        AsyncTaskExecutionHelper.executeParallel(new LoadData());
    }

    private class LoadData extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> toReturn = new ArrayList<String>();

            String lang = Locale.getDefault().getLanguage();

            // Any language other than German falls back to the English file.
            boolean isGermanLanguage = lang.equals("de");

            try {
                if (!isGermanLanguage) {
                    lang = "en";
                }

                // The language code is part of the fetched path, so only the two folders chosen
                // above are ever requested.
                URL url = new URL("https://files.example/PowerPoint%20Remote/Instruction/" + lang + "/chapter.txt");
                URLConnection connection = url.openConnection();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String temp;
                while ((temp = reader.readLine()) != null) {
                    temp = temp.trim();

                    // Lines are trimmed and blank ones dropped, so the list holds only non-empty
                    // entries.
                    if (temp.length() != 0) {
                        toReturn.add(temp);
                    }
                }

                reader.close();
            } catch (Exception e) {
                // On any failure the error is logged and the lines read so far are still returned,
                // possibly none.
                L.e(e);
            }

            return toReturn;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPostExecute(List<String> strings) {
            // addAll is only available from Honeycomb, so older versions add the entries one at a
            // time.
            if (Compatibility.isHoneycomb()) {
                addAll(strings);
            } else {
                for (String item : strings) {
                    add(item);
                }
            }
        }
    }
}
