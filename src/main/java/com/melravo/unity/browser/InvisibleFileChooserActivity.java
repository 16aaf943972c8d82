/*
 * Invisible activity that runs a document picker for the browser and reports the chosen files back
 * by broadcast. onCreate takes the chooser intent from its extras, switches it to
 * ACTION_OPEN_DOCUMENT and launches it. onActivityResult gathers the selected URIs, takes
 * persistable read access to each, broadcasts them within this package and finishes.
 */
package com.melravo.unity.browser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class InvisibleFileChooserActivity extends Activity {
    private static final int FILE_CHOOSE_REQUEST_CODE = 300;
    private Intent fileChooserIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker was already launched, so it isn't started again; its result
        // still arrives in onActivityResult.
        if (savedInstanceState != null)
            return;
        // The caller must supply this extra; without it the field stays null and the next line
        // throws.
        fileChooserIntent = getIntent().getParcelableExtra("fileChooserIntent");
        // ACTION_OPEN_DOCUMENT returns URIs whose access can be persisted, which
        // takePersistableUriPermission below relies on.
        fileChooserIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        startActivityForResult(fileChooserIntent, FILE_CHOOSE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSE_REQUEST_CODE) {
            ArrayList<Uri> listFilesChosen = new ArrayList<>();

            if (resultCode == Activity.RESULT_OK && data != null) {
                String singleResult = data.getDataString();
                ClipData clipData = data.getClipData();
                // A multiple selection arrives as ClipData and takes precedence; a single pick
                // arrives as the data URI.
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri selectedUri = clipData.getItemAt(i).getUri();
                        getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        listFilesChosen.add(selectedUri);
                    }
                } else if (singleResult != null){
                    Uri selectedUri = Uri.parse(singleResult);
                    getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    listFilesChosen.add(selectedUri);
                }
            }

            // Sent even for a cancelled or empty pick, in which case the receiver gets an empty
            // list.
            sendFileChooseResultsBroadcast(listFilesChosen);
        }

        // Finishes on every result, whether or not the request code matches.
        finish();
    }

    private void sendFileChooseResultsBroadcast(ArrayList<Uri> listFilesChosen) {
        Intent fileChooseResponseIntent = new Intent("com.melravo.unity.browser.FILE_CHOOSE_RESPONSE_ACTION");
        // setPackage limits delivery to receivers inside this app.
        fileChooseResponseIntent.setPackage(getPackageName());
        fileChooseResponseIntent.putParcelableArrayListExtra("fileChooseResponseKey", listFilesChosen);
        sendBroadcast(fileChooseResponseIntent);
    }
}
