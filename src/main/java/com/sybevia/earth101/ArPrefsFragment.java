/*
 * Settings page for recorded actions: it lists the actions held by the ActionRecorder singleton,
 * toggles their playback, and loads a new set from a file the user picks. The fragment registers
 * itself with the recorder while attached so it can be told to refresh. A file chosen through the
 * system picker returns in onActivityResult, is read as text and handed to the recorder's parse
 * method.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArPrefsFragment extends Fragment {

    /**
     * Keeps no copy of the data: count and items are read from the recorder on every call, so
     * notifyDataSetChanged is enough to show new actions.
     */
    static class ActionAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final int layoutResId;

        private ActionAdapter(Context context, int layoutResId) {
            this.layoutResId = layoutResId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The recorder's long count is narrowed to int as the adapter API requires.
            return (int) ActionRecorder.getInstance().getActionsCount();
        }

        @Override
        public Object getItem(int position) {
            return ActionRecorder.getInstance().getAction(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row only
            // otherwise.
            if(convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            View view = convertView;
            if(view != null) {
                ActionRecorder.Action action = (ActionRecorder.Action) getItem(position);
                TextView actionName = view.findViewById(R.id.actionName);
                actionName.setText(action.getName());
            }

            return view;
        }
    }

    private ActionAdapter actionAdapter;

    private void openFilePicker() {
        Intent intent = new Intent()
                .setType("*/*")
                .setAction(Intent.ACTION_GET_CONTENT);
        // Request code 102 is matched in onActivityResult to recognise the reply from this picker.
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 102);
    }

    /**
     * One button serves both play and stop, chosen by the recorder's current playing state.
     */
    private void toggleActionPlayback() {
        ActionRecorder recorder = ActionRecorder.getInstance();
        if(recorder.isPlaying()) {
            recorder.stop();
        } else {
            recorder.play();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment with the recorder. onDetach removes the registration again.
        ActionRecorder.getInstance().setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prefs_ar, container, false);

        Button prefsAROpen = rootView.findViewById(R.id.prefsAROpen);
        prefsAROpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        Button prefsARPlay = rootView.findViewById(R.id.prefsARPlay);
        prefsARPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionPlayback();
            }
        });

        actionAdapter = new ActionAdapter(getContext(), R.layout.action_cell);
        ListView prefsARActions = rootView.findViewById(R.id.prefsARActions);
        prefsARActions.setAdapter(actionAdapter);

        return rootView;
    }

    @Override
    public void onDetach() {
        ActionRecorder.getInstance().clearListener(this);
        super.onDetach();
    }

    /**
     * Only valid after onCreateView has created actionAdapter.
     */
    void refreshActions() {
        actionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            // try-with-resources closes the stream whether reading succeeds or fails.
            try (InputStream is = getActivity().getContentResolver().openInputStream(uri)) {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips CR, LF or CRLF endings, and each line is rejoined with a single
                // LF, so the parser always receives LF-separated text.
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                ActionRecorder.getInstance().parse(sb.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
