/*
 * Downloads a playlist from a URL the user enters, saves it under a name taken from the chosen
 * spinner entry, and uploads that file to the server with the spinner position and the stored MAC
 * as form fields. The button handler calls startUpload, which fetches the bytes through
 * RequestSender. onSuccess with bytes writes the file and starts UploadTask, whose onPostExecute
 * reports the outcome and closes the activity on success. A failed download shows a toast from the
 * two-argument onError.
 */
package com.brivetor.mac;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.FileTransfer;
import com.brivetor.mac.util.PreferenceHelper;
import com.brivetor.mac.util.http.ByteCallback;
import com.brivetor.mac.util.http.RequestSender;
import com.brivetor.mac.util.http.StringCallback;

import java.util.HashMap;
import java.util.Map;

public class UploadPlaylistActivity extends AppCompatActivity implements ByteCallback, StringCallback {

    private EditText urlInput;
    private Spinner locationSpinner;

    /**
     * The upload runs off the main thread. objects[0] is the local file name and objects[1] is the
     * form map. An exception becomes its message as the result, so onPostExecute always gets a
     * string or null.
     */
    private class UploadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            FileTransfer fileTransfer = new FileTransfer(getApplicationContext());
            String result = null;

            try {
                // The name passed in is the file onSuccess just wrote, so that local copy is what
                // gets uploaded.
                result = fileTransfer.uploadFile(
                        getString(R.string.upload_playlist_request),
                        objects[0].toString(),
                        (Map<String, Object>) objects[1]
                );
            } catch (Exception ex) {
                result = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Success is recognised only by this phrase in the server's reply; anything else,
            // including a null result or an exception message, counts as failure and keeps the
            // activity open for another try.
            if (result != null && result.toString().contains("Playlist is successfully uploaded")) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.playlist_upload_success),
                        Toast.LENGTH_LONG
                ).show();

                finish();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.playlist_upload_error),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String playlistName = locationSpinner.getSelectedItem().toString();
            String playlistUrl = urlInput.getText().toString();

            // The toast appears before anything runs, since the download and the upload both
            // finish later on callbacks.
            Toast.makeText(
                    getApplicationContext(),
                    "Operation is started... Please wait...",
                    Toast.LENGTH_LONG
            ).show();

            startUpload(playlistUrl, playlistName);
        }
    };

    /**
     * The spinner text is the request tag. It comes back as the tag in onSuccess and, once
     * cleaned, becomes the local file name.
     */
    private void startUpload(String url, String playlistName) {
        RequestSender requestSender = new RequestSender(
                getApplicationContext(),
                this,
                this);

        // No extra request parameters are sent with the download.
        requestSender.requestBytes(url, null, playlistName);
    }

    @Override
    public void onError(String url, String errorMessage) {
        Toast.makeText(
                getApplicationContext(),
                getString(R.string.unexpected_error),
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onError(String url, String errorMessage, String tag) {

    }

    @Override
    public void onSuccess(String url, byte[] response, String tag) {
        // A null body does nothing: no file, no upload and no message.
        if (response != null) {
            try {
                // Strip the leading numeric prefix and underscore from the tag
                String fileName = tag.replaceAll("[0-5]*_", "");

                FileTransfer fileTransfer = new FileTransfer(getApplicationContext());
                fileTransfer.writeFile(fileName, response);

                Map<String, Object> uploadParams = new HashMap<>();
                // The id field is sent as an empty string.
                uploadParams.put("appbundle_product[id]", "");
                // The playlist type is the spinner's zero-based position, not its text.
                uploadParams.put("appbundle_product[playlist_type]", locationSpinner.getSelectedItemPosition());
                uploadParams.put("appbundle_product[mac_value]",
                        new PreferenceHelper(getApplicationContext()).getString("mac"));

                // The upload's result comes back in onPostExecute, on this thread.
                new UploadTask().execute(fileName, uploadParams);
            } catch (Exception ignored) {
                // A failure writing the file or starting the task shows a toast, and nothing is
                // uploaded.
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.unexpected_error),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    @Override
    public void onSuccess(String url, String response, String tag) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_playlist);

        setTitle("Upload Playlist");

        locationSpinner = findViewById(R.id.playlist_locations);

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(
                        this,
                        R.array.playlist_array,
                        android.R.layout.simple_spinner_item
                );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        locationSpinner.setAdapter(adapter);

        findViewById(R.id.btn_upload_playlist)
                .setOnClickListener(uploadClickListener);

        urlInput = findViewById(R.id.edit_playlist_url);
    }
}
