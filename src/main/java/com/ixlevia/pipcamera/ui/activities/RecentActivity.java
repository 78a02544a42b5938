/*
 * Shows a grid of MediaStoreData items produced by ImageListLoader and opens a tapped item in
 * ShareActivity. onCreate binds the views, sets up the toolbar and grid, then starts the loader.
 * Each result reaches onLoadFinished and then showItems, which builds the adapter and scroll
 * preloader on the first delivery and only swaps items after that. onItemClick debounces taps,
 * launches ShareActivity with the item's URI and saves the grid's scroll state in recyclerState,
 * which showItems reapplies on every later delivery.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.callbacks.OnItemClickListener;
import com.ixlevia.pipcamera.data.MediaStoreData;
import com.ixlevia.pipcamera.helpers.ImageListLoader;
import com.ixlevia.pipcamera.scroll.PreloadScrollListener;
import com.ixlevia.pipcamera.ui.adapters.ImagePreviewAdapter;
import com.ixlevia.pipcamera.ui.adapters.decoration.GridSpacingItemDecoration;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

public class RecentActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks,
        OnItemClickListener {
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;

    /**
     * Null until the first load result arrives; showItems uses this to decide between building the
     * grid and just replacing its items.
     */
    private ImagePreviewAdapter adapter;
    /**
     * Time of the last accepted tap in milliseconds; it starts at 0, so the first tap always
     * passes the debounce.
     */
    private long lastClickTime;
    /**
     * Layout-manager scroll state captured when an item is opened; nothing here clears it, so
     * every later showItems call restores it.
     */
    private Parcelable recyclerState;

    private void setupToolbar() {
        setSupportActionBar(uiToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupRecyclerView() {
        final int spanCount = getResources().getInteger(R.integer.span_count);
        // The gap is three times the one_dp dimension in pixels; if one_dp resolves to 3 px, cells
        // are 9 px apart.
        final int itemSpacing = getResources().getDimensionPixelSize(R.dimen.one_dp) * 3;

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSmoothScrollbarEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        // The cast below assumes the default item animator, a SimpleItemAnimator; with change
        // animations off, rebound items update without a cross-fade.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Called with each loader result; the loader argument is not used.
     */
    public void showItems(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        // The adapter and preloader are built only once, because repeating this would stack
        // another scroll listener on each load; later results go through setItems.
        if (adapter == null) {
            final int spanCount = getResources().getInteger(R.integer.span_count);
            // Each cell gets an equal share of the screen width, e.g. 1080 px over 3 spans gives
            // 360 px, passed to the adapter as its item width.
            final int itemWidth = getResources().getDisplayMetrics().widthPixels / spanCount;
            // Glide.with(this) ties image requests to this activity's lifecycle; the same manager
            // feeds both the adapter's request builder and the preloader.
            final RequestManager requestManager = Glide.with(this);
            final RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable();

            adapter = new ImagePreviewAdapter(this, data, requestBuilder, itemWidth);
            PreloadScrollListener<MediaStoreData> preloader = new PreloadScrollListener<>(requestManager, adapter,
                    adapter, spanCount);

            recyclerView.addOnScrollListener(preloader);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(data);
        }

        // Return to the scroll position saved before opening an item
        if (recyclerState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, View view, int position, int viewType) {
        // Ignore repeated taps within half a second
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        // Updated only for accepted taps, so ignored taps don't extend the window: taps at 1000,
        // 1300 and 1600 ms open an item at 1000 and at 1600.
        lastClickTime = System.currentTimeMillis();

        // Looks the item up in the activity's own adapter rather than the callback argument; a
        // null item simply ends the tap.
        MediaStoreData item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // ShareActivity gets the item's URI string, wrapped in a PhotoPath, under the PHOTO_PATH
        // key.
        bundle.putSerializable("PHOTO_PATH", PhotoPath.create(null, item.uri.toString()));

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, 0);

        // Scroll state is captured at launch time so that showItems can put the grid back there
        // when data is delivered again.
        recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that the closing activity leaves with no transition
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        ButterKnife.bind(this);

        setupToolbar();
        setupRecyclerView();

        // initLoader reuses an existing loader with this id across configuration changes instead
        // of creating a new one, and reports to this activity.
        getLoaderManager().initLoader(200, null, this);
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        return new ImageListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast holds because onCreateLoader returns a Loader of
        // List<MediaStoreData>.
        showItems(loader, (List<MediaStoreData>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // The up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }
}
