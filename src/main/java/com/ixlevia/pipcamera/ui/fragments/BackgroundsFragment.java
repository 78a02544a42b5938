/*
 * Shows a horizontal, single-row grid of background images and reports picks to a
 * BackgroundsListener. newInstance stores an optional preselected PhotoPath in the arguments and
 * sets the listener. onCreateView loads the backgrounds, adds the preselected photo to the
 * adapter, scrolls to it and registers this fragment for item and range callbacks. Item callbacks
 * move the highlight at once, but a selection is forwarded only when at least 500 ms have passed
 * since the last forwarded one. Range codes either open the gallery or remove the fragment.
 */
package com.ixlevia.pipcamera.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.background.BackgroundLoader;
import com.ixlevia.pipcamera.ui.adapters.BackgroundAdapter;
import com.ixlevia.pipcamera.ui.adapters.base.ArrayRecyclerAdapter;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

/**
 * Horizontal list of backgrounds to choose from.
 */
public class BackgroundsFragment extends Fragment implements ArrayRecyclerAdapter.OnItemChangedListener, ArrayRecyclerAdapter.OnRangeChangedListener{
    public interface BackgroundsListener {
        void onBackgroundSelected(PhotoPath path);
        void onOpenGallery();
        boolean isPanelOpen();
    }

    @BindView(R.id.recycler)
    RecyclerView uiRecycler;

    private BackgroundAdapter adapter;
    private BackgroundsListener listener;
    // time of the last handled click, used to ignore rapid repeated clicks
    private long lastClickTime = 0;

    public static BackgroundsFragment newInstance(BackgroundsListener listener, PhotoPath pp) {
        BackgroundsFragment fragment = new BackgroundsFragment();

        Bundle arg = new Bundle();
        // Arguments are attached only when a path is given. Otherwise getArguments() returns null
        // and onCreateView keeps selectedPosition at 0.
        if (pp != null) {
            arg.putParcelable("key.selected.pp", pp);
            fragment.setArguments(arg);
        }
        // The listener is kept only in this field and not in the arguments, so a fragment
        // recreated by the system has none until setListener is called again.
        fragment.setListener(listener);

        return fragment;
    }

    public void dismissUnlessPanelOpen() {
        // Removal is skipped while the host reports its panel as open. With no listener, the
        // fragment is always removed.
        if (listener != null && listener.isPanelOpen()) return;

        getFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

    }

    public void selectPath(PhotoPath photoPath) {
        if (photoPath == null) return;
        // The adapter is created in onCreateView, so this call needs the view to exist first.
        adapter.addPhoto(photoPath);
    }

    @Override
    public void onItemChanged(ArrayRecyclerAdapter adapter, int idx) {
        PhotoPath photoPath = this.adapter.getItem(idx);
        // The highlight moves before the time check, so even a throttled click changes the shown
        // selection.
        this.adapter.setSelectedIndex(idx);
        long clickTime = System.currentTimeMillis();

        // Example: clicks at 1000 ms and 1300 ms are 300 ms apart, so the second one is not
        // forwarded and lastClickTime stays at 1000. A click at 1600 ms is forwarded.
        if (clickTime - lastClickTime < 500) return;
        lastClickTime = clickTime;

        if (listener != null) {
            listener.onBackgroundSelected(photoPath);
        }
    }

    /**
     * A code of 1 asks the host to open the gallery and a code of 2 may close the panel; other
     * codes are ignored.
     */
    @Override
    public void onRangeChanged(ArrayRecyclerAdapter adapter, int code, int position) {
        if (1 == code && listener != null) {
            listener.onOpenGallery();
        } else if (2 == code) {
            dismissUnlessPanelOpen();
        }
    }

    public void setListener(BackgroundsListener listener) {
        this.listener = listener;
    }

    public void clearSelection() {
        this.adapter.setSelectedIndex(-1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blur_background, container, false);
        ButterKnife.bind(this, view);

        List<PhotoPath> backgrounds = new BackgroundLoader().getBackgrounds();
        adapter = new BackgroundAdapter(backgrounds);
        int selectedPosition = 0;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("key.selected.pp")) {
            PhotoPath pp = arguments.getParcelable("key.selected.pp");
            // indexOf depends on PhotoPath equality and returns -1 when the path is not one of the
            // loaded backgrounds.
            selectedPosition = backgrounds.indexOf(pp);
            adapter.addPhoto(pp);
        }
        // One row in horizontal orientation gives a strip that scrolls sideways.
        uiRecycler.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
        uiRecycler.setAdapter(adapter);
        uiRecycler.scrollToPosition(selectedPosition);
        // The listeners are attached last, after the adapter already has its items and the
        // preselected photo.
        adapter.setItemListener(this);
        adapter.setRangeListener(this);
        return view;
    }
}
