/*
 * Staggered grid layout manager that catches an IndexOutOfBoundsException thrown during a child
 * layout pass, logs it and reports it to Firebase Crash instead of letting it crash the app.
 */
package in.lorverex.imagesearchkeyboard.ui.custom;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet a IOOBE in RecyclerView");
            FirebaseCrash.report(e);
        }
    }
}
