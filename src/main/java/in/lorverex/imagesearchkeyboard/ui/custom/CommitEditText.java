/*
 * Text field that accepts PNG images committed by a keyboard through the commit-content API and
 * hands each image's content URI to a registered listener. It advertises image/png in its
 * EditorInfo, wraps its input connection so commits reach the callback, and releases the read
 * grant once the listener returns.
 */
package in.lorverex.imagesearchkeyboard.ui.custom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.os.BuildCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class CommitEditText extends AppCompatEditText {

    /**
     * Optional; when null, committed content is still accepted and its grant released, but nothing
     * receives the URI.
     */
    private CommitListener commitListener;

    public CommitEditText(Context context) {
        super(context);
    }

    public CommitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Only PNG is listed, so keyboards that honor the list offer nothing else for this field.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/png"});
        return InputConnectionCompat.createWrapper(
                inputConnection,
                editorInfo, new InputConnectionCompat.OnCommitContentListener() {

                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        // On API 25 and up with the read-grant flag set, the temporary permission
                        // is requested before the URI is handed on; if that throws, returning
                        // false reports the commit as refused.
                        if (BuildCompat.isAtLeastNMR1()
                                && (InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION & flags) != 0) {
                            try {
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                return false;
                            }
                        }
                        if (null != commitListener) {
                            commitListener.onCommit(inputContentInfo.getContentUri());
                        }
                        // The grant is released right after onCommit returns, so a listener has to
                        // read or copy the content before returning.
                        inputContentInfo.releasePermission();
                        return true;
                    }
                });
    }

    public void setCommitListener(CommitListener listener) {
        this.commitListener = listener;
    }

    public interface CommitListener {
        void onCommit(Uri uri);
    }

}
