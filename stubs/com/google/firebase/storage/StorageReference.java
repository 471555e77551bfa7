// Stand-in for Firebase Storage, a file hosting service: a path in the local store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }
    public StorageReference child(String pathString) { return new StorageReference(join(path, pathString)); }

    /** Copies a file: Uri's bytes into the store on a background thread. */
    public UploadTask putFile(final Uri uri) {
        final UploadTask task = new UploadTask();
        Thread worker = new Thread(() -> {
            try {
                // Any scheme other than file: (or no scheme) fails the task here with an
                // IOException, whereas Firebase Storage's putFile also uploads content: Uris.
                if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                    throw new IOException("Only file: Uris are supported here: " + uri);
                }
                File dest = FirebaseStorage.fileFor(path);
                if (dest == null) throw new IOException("Bad storage path: " + path);
                dest.getParentFile().mkdirs();
                Files.copy(new File(uri.getPath()).toPath(), dest.toPath(), REPLACE_EXISTING);
                task.setResult(new UploadTask.TaskSnapshot(Uri.parse(FirebaseStorage.urlFor(path))));
            } catch (IOException | RuntimeException e) {
                task.setException(e);
            }
        }, "storage-stand-in-upload");
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    static String join(String base, String more) {
        StringBuilder sb = new StringBuilder(base);
        for (String segment : String.valueOf(more).split("/")) {
            if (!segment.isEmpty()) sb.append('/').append(segment);
        }
        return sb.toString();
    }
}
