// Stand-in for Firebase Storage, a file hosting service: an upload in progress.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    UploadTask() {}

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) { this.downloadUrl = downloadUrl; }

        public Uri getDownloadUrl() { return downloadUrl; }
    }
}
