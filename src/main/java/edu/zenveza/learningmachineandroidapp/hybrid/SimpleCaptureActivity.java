package edu.zenveza.learningmachineandroidapp.hybrid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Takes one picture for WebBridge.openCamera (request 1002) with the platform camera
 * (MediaStore.ACTION_IMAGE_CAPTURE) into files/h5_capture/capture_&lt;time&gt;.jpg, and returns
 * RESULT_OK with the file's path in extra "imagePath". The full picture goes through the
 * FileProvider "&lt;package&gt;.fileProvider"; without that provider the camera's thumbnail
 * ("data") is written to the same file. No camera app, a cancel or no picture gives
 * RESULT_CANCELED.
 */
public class SimpleCaptureActivity extends AppCompatActivity {
    private static final String TAG = "SimpleCaptureActivity";
    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_PATH = "imagePath";
    private File mImageFile;
    private boolean mFullSize;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PATH) != null) {
            // The camera is already open; its result comes back to this recreated activity.
            mImageFile = new File(savedInstanceState.getString(STATE_PATH));
            mFullSize = savedInstanceState.getBoolean("fullSize");
            return;
        }
        File dir = new File(getFilesDir(), "h5_capture");
        dir.mkdirs();
        mImageFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", mImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mFullSize = true;
        } catch (RuntimeException e) {
            // No FileProvider declared for the files dir: take the thumbnail instead.
            Log.w(TAG, "no FileProvider, using the camera thumbnail", e);
        }
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.h9_capture_no_camera, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mImageFile != null) outState.putString(STATE_PATH, mImageFile.getAbsolutePath());
        outState.putBoolean("fullSize", mFullSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        if (resultCode == RESULT_OK && !mFullSize && data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            try (FileOutputStream out = new FileOutputStream(mImageFile)) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                Log.w(TAG, "writing the thumbnail failed", e);
            }
        }
        if (resultCode == RESULT_OK && mImageFile.length() > 0) {
            Intent result = new Intent();
            result.putExtra("imagePath", mImageFile.getAbsolutePath());
            setResult(RESULT_OK, result);
        } else {
            mImageFile.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
