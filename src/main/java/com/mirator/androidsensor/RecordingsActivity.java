/*
 * Lists saved recordings from the app's external "data" directory, keeps only files whose playlist
 * info reports them valid, and lets the user load, delete or share each one. onCreate calls
 * loadRecordings once, which fills the shared recordings list and binds it to MyListAdapter. The
 * list's click listener and each row's buttons all index into that same list by position. Tapping
 * a row loads the file into the application's playback object on a background thread, then
 * finishes this screen.
 */
package com.mirator.androidsensor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RecordingsActivity extends AppCompatActivity {
    /**
     * Backing list for the adapter and every click handler; rows and positions map one to one onto
     * it, so any removal must be followed by notifyDataSetChanged.
     */
    private final ArrayList<recordingItem> recordings = new ArrayList<>();
    private ListView listView;
    private MyListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Recordings");
        }
        setContentView(R.layout.activity_recordings);
        listView = findViewById(R.id.listview_recordings);
        loadRecordings();

    }

    private void loadRecordings() {
        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // empty, but the adapter is still attached and shows no rows.
        File[] files = new File(getExternalFilesDir(null), "data").listFiles();
        if (files != null) {
            for (File aFile : files) {
                try {
                    // A file whose info cannot be read as JSON with a boolean "valid" throws
                    // JSONException; it is logged, reported as a warning and skipped, and the loop
                    // goes on to the next file.
                    if (((MyApplication) getApplication()).playback.getPlaylistInfo(aFile).getBoolean("valid")) {
                        recordings.add(new recordingItem(aFile.getName(), aFile));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Rollbar.reportException(e, "warning", "loadRecordings");
                }
            }
        }
        adapter = new MyListAdapter(this, R.layout.list_item_recording, recordings);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // An indeterminate progress dialog covers the screen while the file loads.
                final ProgressDialog dialog = ProgressDialog.show(RecordingsActivity.this, "", "Loading...", true);

                // Loading runs off the UI thread; position is captured at click time and read from
                // the shared list.
                new Thread(new Runnable() {
                    public void run() {

                            ((MyApplication) getApplication()).playback.loadFromFile(recordings.get(position).file);
                        dialog.cancel();
                            // Once loading returns, the activity closes and control goes back to
                            // the screen that opened it.
                            RecordingsActivity.this.finish();
                    }
                }).start();
            }
        });
    }

    /**
     * Pairs the name shown in a row with the file used for loading, deleting and sharing.
     */
    private class recordingItem {
        final String fileName;
        final File file;

        public recordingItem(String fileName, File file) {
            this.fileName = fileName;
            this.file = file;
        }
    }

    /**
     * Row adapter over the recordings list; the layout id passed in is inflated for each new row.
     */
    private class MyListAdapter extends ArrayAdapter<recordingItem> {
        private final int layout;
        private final List<recordingItem> mObjects;

        private MyListAdapter(Context context, int resource, List<recordingItem> objects) {
            super(context, resource, objects);
            mObjects = objects;
            layout = resource;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder mainViewholder;
            // Only a row with no recycled view is inflated and has its children looked up; the
            // holder is stored as the view's tag so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = convertView.findViewById(R.id.list_item_text);
                viewHolder.deleteButton = convertView.findViewById(R.id.list_item_btn_delete);
                viewHolder.shareButton = convertView.findViewById(R.id.list_item_btn_share);

                convertView.setTag(viewHolder);
            }
            mainViewholder = (ViewHolder) convertView.getTag();
            // Listeners are set again on every call because a recycled row would otherwise keep
            // handlers bound to its earlier position.
            mainViewholder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setMessage("Are you sure you want to delete this item?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The file is deleted before its entry leaves the list, then
                                    // the adapter is told to redraw so positions match the
                                    // shortened list.
                                    recordings.get(position).file.delete();
                                    recordings.remove(position);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(getContext(), "Button was clicked for list item " + position, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("No", null).show();

                }
            });

            mainViewholder.shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MyApplication) getApplication()).recorder.shareData(recordings.get(position).fileName);
                }
            });
            mainViewholder.title.setText(getItem(position).fileName);
            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView can reach them through the tag.
     */
    private class ViewHolder {
        TextView title;
        ImageButton deleteButton;
        ImageButton shareButton;
    }
}
