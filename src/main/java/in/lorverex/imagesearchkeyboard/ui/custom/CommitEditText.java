package in.lorverex.imagesearchkeyboard.ui.custom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.e.a.a.b;
import android.support.e.a.a.c;
import android.support.v7.widget.n;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Edit field whose input connection routes committed content to a CommitListener as a URI.
 */
public class CommitEditText extends n {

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
        // super fills in editorInfo, so it runs before editorInfo is changed below, or those
        // changes could be overwritten.
        final InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // image/png is the only type passed here.
        android.support.e.a.a.a.a(editorInfo, new String[]{"image/png"});
        return b.a(
                inputConnection,
                editorInfo, new b.d() {

                    @Override
                    public boolean a(c inputContentInfo, int flags, Bundle opts) {
                        if (android.support.v4.d.a.a()
                                && (b.a_4 & flags) != 0) {
                            try {
                                inputContentInfo.e();
                            } catch (Exception e) {
                                // Returning false reports that the content was not taken; the
                                // listener is not called then.
                                return false;
                            }
                        }
                        // With no listener the content is still accepted and true is returned.
                        if (null != commitListener) {
                            commitListener.onCommit(inputContentInfo.a());
                        }
                        inputContentInfo.f();
                        return true;
                    }
                });
    }

    /**
     * May be null; commits are then accepted but not forwarded.
     */
    public void setCommitListener(CommitListener listener) {
        this.commitListener = listener;
    }

    public interface CommitListener {
        void onCommit(Uri uri);
    }

}
