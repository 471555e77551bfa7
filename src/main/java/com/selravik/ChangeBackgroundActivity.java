/*
 * Runs a one-shot image pick and upload whose only output is this activity's result. onCreate
 * records the cancelled result first and then opens the chooser. onActivityResult either finishes
 * at once or uploads the picked content URI to Firebase Storage. On completion it replaces the
 * result with the download URL and finishes. The completion listener is bound to this activity, so
 * the Task API drops it if the activity stops first, which leaves the cancelled result in place.
 */
package com.selravik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

/**
 * Lets the user pick an image, uploads it like a chat photo and returns its download URL as
 * "background_url" with RESULT_OK. A cancelled pick, a failed upload or Back returns RESULT_CANCELED.
 */
public class ChangeBackgroundActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult; a result arriving with any other code is handled
     * like a cancelled pick and finishes the activity.
     */
    private static final int RC_PHOTO_PICKER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_background);
        // Recorded up front as the default; the only later change is a RESULT_OK set after a
        // successful upload.
        setResult(RESULT_CANCELED);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/jpeg");
        // Limits the chooser to content already stored on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Choose"), RC_PHOTO_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_PHOTO_PICKER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Uri selectedImageUri = data.getData();
        // The object name joins a fresh database push key with the URI's last path segment, so
        // picking the same file twice still yields two distinct objects under the backgrounds_
        // folder for this app name.
        FirebaseStorage.getInstance(FirebaseApp.getInstance())
                .getReference("backgrounds_" + getString(R.string.app_name))
                .child(FirebaseDatabase.getInstance().getReference().push().getKey() + "_" + selectedImageUri.getLastPathSegment())
                .putFile(selectedImageUri).addOnCompleteListener(this, new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            // getResult is reached only for a successful task; finish runs either
                            // way, so the caller always receives a result.
                            setResult(RESULT_OK, new Intent().putExtra("background_url", task.getResult().getDownloadUrl().toString()));
                        }
                        finish();
                    }
                });
    }
}
