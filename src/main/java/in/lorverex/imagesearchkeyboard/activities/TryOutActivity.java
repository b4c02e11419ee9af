/*
 * Shows an edit field for trying out keyboards; CommitEditText hands each committed content URI to
 * the listener set here, which shows that image below the field.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.ui.custom.CommitEditText;

/**
 * Try-out screen. Its edit field takes what a keyboard commits, and a committed image is shown
 * below it.
 */
public class TryOutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_out);

        final ImageView committedImage = findViewById(R.id.committed_image);
        CommitEditText editText = findViewById(R.id.try_out_edit);
        editText.setCommitListener(new CommitEditText.CommitListener() {
            @Override
            public void onCommit(Uri uri) {
                // Picasso loads asynchronously, so the image appears some time after the commit
                // returns.
                Picasso.with(TryOutActivity.this).load(uri).into(committedImage);
            }
        });
    }
}
