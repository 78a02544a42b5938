/*
 * Turns a list of text styles into preview thumbnails for a RecyclerView. Each row's bitmap is
 * drawn on one background thread with a single shared editor, then cached by cookie id. The
 * main-thread handler refreshes every row when a render finishes. Binding shows the cached bitmap,
 * or queues a render and shows the placeholder, and pendingIds keeps one id from being queued
 * twice. Remove clicks drop the cookie, dispatch a diff, delete it from storage and tell the
 * listener which row to select next. Detaching stops the executor and recycles the cached bitmaps.
 */
package com.ixlevia.photostudio.visual.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.CookieDiffCallback;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.CrashLogger;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.visual.components.ColorUtils;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("UseSparseArrays")
public class TextTemplateAdapter extends BaseTemplateAdapter {
    private boolean showRemoveButton;
    /**
     * When false, every row shows sampleText drawn in the cookie's style. When true, the cookie's
     * own text is shown, and sampleText is used only if that text is empty.
     */
    private boolean useCookieText;
    private String sampleText;

    /**
     * Size in pixels of every thumbnail bitmap and row; itemHeight is always half of itemWidth.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Font id forced onto the cookies and renders when it is greater than -1.
     */
    private int templateId;
    private int nameBackgroundHeight;
    private Vector<TextCookie> cookies;

    private FrameLayout.LayoutParams itemLayoutParams;
    private AbsListView.LayoutParams listLayoutParams;
    private ThreadPoolExecutor renderExecutor;
    private List<Long> pendingIds;
    private Handler uiHandler;
    // Shared with the render thread, as pendingIds is.
    private ConcurrentHashMap<Long, Bitmap> miniatureCache;
    /**
     * One editor reused for every render; it is reset after each one, and renders run one at a
     * time on the single executor thread.
     */
    private ColorUtils textEditor;
    private RemoveListener removeListener;

    private Paint textPaint;

    /**
     * The constructor sizes the rows from the parent width, sets up the offscreen editor and
     * creates the executor, cache and main-thread handler used by the renders.
     */
    public TextTemplateAdapter(Context context, String sampleText, Vector<TextCookie> cookies, int templateId, int itemPadding, int parentWidth, boolean useCookieText, boolean showRemoveButton) {
        super(context);
        // The vector is copied, so removals made in onClick leave the caller's vector intact,
        // though both still hold the same cookie objects.
        this.cookies = new Vector<>(cookies);
        this.showRemoveButton = showRemoveButton;
        this.templateId = templateId;
        this.useCookieText = useCookieText;

        // A null or empty sample text falls back to the string resource.
        this.sampleText = TextUtils.isEmpty(sampleText) ? context.getResources().getString(R.string.sample_text_temlate) : sampleText;

        renderExecutor = createExecutor();
        pendingIds = new Vector<>();
        miniatureCache = new ConcurrentHashMap<>(cookies.size());

        final float textSizeK = 1.5f;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dimension is scaled by 1.5, so a 20 px resource gives a 30 px text size.
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.miniature_text_size) * textSizeK);
        nameBackgroundHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.miniature_name_background_height) * textSizeK);

        // The loop walks the parameter, and because the cookie objects are shared, the caller's
        // cookies get the font too; it runs only if the font manager knows that id.
        if (templateId > -1 && AppContext.getFontManager().getFont(this.templateId) != null) {
            for (TextCookie cookie: cookies) {
                cookie.setFontId(this.templateId);
            }
        }

        // For example, a parentWidth of 1080 and itemPadding of 40 give 1040 by 520 px rows.
        itemWidth = parentWidth - itemPadding;
        itemHeight = itemWidth / 2;
        itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);

        listLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        itemLayoutParams.gravity = Gravity.CENTER;

        if (context instanceof RemoveListener) {
            removeListener = (RemoveListener) context;
        }

        // Both bounds are the full item rectangle, so text is laid out and aligned within the
        // thumbnail size, with a new Rect returned on each call.
        textEditor = new ColorUtils(context, new ColorUtils.BoundsProvider() {
            @Override
            public Rect getContainerBounds() {
                return new Rect(0, 0, itemWidth, itemHeight);
            }

            @Override
            public Rect getContainerDefaultBounds() {
                return new Rect(0, 0, itemWidth, itemHeight);
            }
        }, 0, false, false);
        // The editor only draws offscreen, so touch, frame and cursor are turned off.
        textEditor.setProgressPanel(null);
        textEditor.setTouchEnabled(false);
        textEditor.setFrameVisible(false);
        textEditor.setCursorVisible(false);

        // Bound to the main looper, so a message sent from the render thread notifies the adapter
        // on the UI thread; the message's what value is ignored and all rows are refreshed.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyItemRangeChanged(0, getItemCount());
            }
        };
    }

    /**
     * Draws one cookie's thumbnail into a new bitmap on the executor thread. The cookie is copied
     * so that setText and setFontId here never change the list's cookie.
     */
    private class MiniatureRenderer implements Runnable {
        TextCookie cookie;
        int position;

        MiniatureRenderer(TextCookie cookie, int position) {
            this.cookie = new TextCookie(cookie);
            this.position = position;
        }

        // Breaks the text into at most three lines, cutting it off with "..." when it doesn't fit.
        private String wrapText(String s) {
            // A line breaks once about 30 characters are counted, after at most three lines the
            // text ends, and words longer than 10 characters are split character by character.
            final int symbolsInLine = 30;
            final int maxLineCount = 3;
            final int maxWordLength = 10;

            // Only spaces split words, so a newline is seen as a line break only when it stands
            // alone as a word or sits inside a long word.
            String[] words = s.split(" ");
            int count = 0, lineCount = maxLineCount;

            StringBuilder builder = new StringBuilder();
            for (String w : words) {
                if (w.length() > maxWordLength) {
                    for (char c : w.toCharArray()) {
                        if (c != '\n') {
                            builder.append(c);
                        }
                        // count++ compares before it increments, so the break comes after the 31st
                        // character. A 40-letter word from count 0 gives 31 letters, a newline,
                        // then 9 letters with count at 9.
                        if (c == '\n' || count++ >= symbolsInLine) {
                            count = 0;
                            --lineCount;
                            if (lineCount >= 1) {
                                builder.append("\n");
                            } else {
                                builder.append("...");
                                return builder.toString();
                            }
                        }
                    }
                } else {
                    // A lone newline word uses up a line; on the third it ends with "..." before
                    // the word is appended.
                    if (w.equals("\n")) {
                        count = 0;
                        --lineCount;
                        if (lineCount < 1) {
                            return builder.append("...").toString();
                        }
                    }
                    builder.append(w);
                    count += w.length();
                }
                boolean isSpaceNotExist = false;

                // Spaces are not counted. Three 10-letter words reach 30 on the third, so a
                // newline replaces the space and one line is used up.
                if (count >= symbolsInLine) {
                    isSpaceNotExist = true;
                    count = 0;
                    --lineCount;
                    if (lineCount < 1) {
                        builder.append("...");
                        break;
                    }
                }
                if (!isSpaceNotExist) {
                    builder.append(" ");
                } else {
                    builder.append("\n");
                }
            }
            return builder.toString();
        }

        @Override
        public void run() {
            // The bitmap is created before the try, so the finally block always caches a bitmap,
            // even when drawing fails.
            final Bitmap b = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            try {
                if (!useCookieText) {
                    // A background shape is shrunk to 0.7 of its size while the sample text is
                    // applied, and set to 1.0 after layout further down.
                    if (cookie.getShapeType() != DrawFigureBgHelper.ShapeType.NONE) {
                        final float scaleK = 0.7f;
                        final float figureSize = textEditor.getBackgroundFigure().getSize();
                        textEditor.getBackgroundFigure().setSize(figureSize * scaleK);
                    }
                    cookie.setText(sampleText);
                    textEditor.setText(sampleText, false);
                    if (templateId > -1) {
                        cookie.setFontId(templateId);
                    }
                } else {
                    if (TextUtils.isEmpty(cookie.getText())) {
                        cookie.setText(sampleText);
                    }
                }

                textEditor.invalidateLayout();
                textEditor.applyCookie(cookie, useCookieText, true, false);

                textEditor.setShadowEnabled(cookie.getShadowRadius() > 0);

                // Angle is forced to 0 so the thumbnail is drawn level.
                textEditor.setAngle(0);
                textEditor.invalidateLayout();

                // The wrapped sample text replaces the full text before the layout and bounds are
                // recomputed.
                if (!useCookieText) {
                    textEditor.setText(wrapText(sampleText), false);
                    textEditor.updateTextLayout();
                    textEditor.updateBounds();

                    if (cookie.getShapeType() != DrawFigureBgHelper.ShapeType.NONE) {
                        textEditor.getBackgroundFigure().setSize(1.0f);
                    }
                } else {
                    textEditor.setLayoutFlags(false, false);
                    // Single-line cookies are wrapped with wrapText, while multi-line ones are
                    // trimmed by measured width instead.
                    if (cookie.getLinesCount() <= 1) {
                        if (cookie.getShapeType() != DrawFigureBgHelper.ShapeType.NONE && cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                            textEditor.updateText(cookie.getText());
                        }
                        textEditor.updateText(wrapText(textEditor.getText()));
                    } else {
                        // Plain text with no shape may use 97% of the row, otherwise 65%: for a
                        // 1040 px row that is 1008 px or 676 px.
                        int drawBorderWidth = cookie.getDrawType() != DrawFigureBgHelper.DrawType.SVG && cookie.getShapeType() == DrawFigureBgHelper.ShapeType.NONE ?
                                (int) (itemWidth * 0.97) : (int)(itemWidth * 0.65f);

                        textEditor.measureText();
                        float textWidth = textEditor.getTextBounds().width();
                        final String fullText = cookie.getText();
                        StringBuilder sb = new StringBuilder(fullText);
                        if (textWidth > drawBorderWidth) {
                            // Characters are removed from the end and the text is measured again
                            // after each one, until it fits the limit.
                            while (textWidth > drawBorderWidth) {
                                sb.deleteCharAt(sb.length() - 1);

                                textEditor.updateText(sb.toString());
                                textEditor.measureText();
                                textWidth = textEditor.getTextBounds().width();
                            }
                            // A trailing space becomes a newline, a trailing newline is kept, and
                            // any other character gets a newline added, so "..." always starts its
                            // own line.
                            char lastChar = sb.charAt(sb.length() - 1);
                            if (lastChar == ' ') {
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("\n");
                            } else if (lastChar != '\n') {
                                sb.append("\n");
                            }

                            sb.append("...");
                            textEditor.updateText(sb.toString());
                        }
                    }
                    textEditor.updateTextLayout();
                    textEditor.updateBounds();
                }

                // SVG figures larger than the row shrink the font by the tighter ratio. Bounds of
                // 1300 by 400 in a 1040 by 520 row give 0.8, so a size of 50 becomes 40.
                if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                    float scaleK = 1.0f;
                    RectF bounds = textEditor.getFigureBounds();
                    if (bounds.width() > itemWidth) {
                        scaleK = itemWidth / bounds.width();
                    }
                    if (bounds.height() > itemHeight) {
                        scaleK = Math.min(scaleK, itemHeight / bounds.height());
                    }
                    if (scaleK < 1.0f) {
                        textEditor.prepareResize();
                        textEditor.setFontSize((int) (textEditor.getFontSize() * scaleK));
                    }
                }
                // Alignment and figure updates come after all text and font changes, so the drawn
                // layout matches the final text.
                textEditor.alignHorizontally();
                textEditor.alignVertically();
                textEditor.updateFigure();
                textEditor.updateFigureBounds();
                textEditor.draw(c);
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.log("createTemplateMini");
                CrashLogger.logException(e);
            } finally {

                // Resetting the shared editor keeps this cookie's style from carrying into the
                // next render.
                textEditor.reset();

                // The bitmap is cached before the id leaves pendingIds, so a bind in between finds
                // the bitmap rather than queueing a second render.
                miniatureCache.put(cookie.getId(), b);
                uiHandler.obtainMessage(position).sendToTarget();
                pendingIds.remove(cookie.getId());
            }
        }
    }

    /**
     * Shows the cached thumbnail for the row, or queues one render for its cookie.
     */
    private void loadMiniature(TemplateViewHolder itemHolder, int position) {
        TextCookie cookie = cookies.elementAt(position);
        // The cache is keyed by cookie id, not position, so a row that moves after a removal
        // reuses its bitmap.
        Bitmap b = miniatureCache.get(cookie.getId());
        if (b == null) {
            // If a render is already pending, nothing is queued; the row gets its image when the
            // handler refreshes all rows.
            if (!pendingIds.contains(cookie.getId())) {
                itemHolder.placeholder.setVisibility(View.VISIBLE);
                pendingIds.add(cookie.getId());
                // A detach shuts the executor down; an adapter attached again gets a new one.
                if (renderExecutor == null) {
                    renderExecutor = createExecutor();
                }
                renderExecutor.execute(new TextTemplateAdapter.MiniatureRenderer(cookie, position));
            }
        } else {
            itemHolder.imageView.setImageBitmap(b);
            itemHolder.placeholder.setVisibility(View.GONE);
        }
    }
    
    /**
     * One core thread, one maximum thread and an unbounded queue make renders run one after
     * another in submission order, which the shared textEditor relies on.
     */
    private ThreadPoolExecutor createExecutor() {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public int getPositionById(int id) {
        // bindItem sets each view's id to its position, so the id is returned as the position
        // unchanged.
        return id;
    }

    public TemplateViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's layout params are set explicitly right after.
        View view = View.inflate(context, R.layout.text_template_item, null);
        view.setLayoutParams(listLayoutParams);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onSelectionChanged(final RecyclerView.ViewHolder itemHolder, int position) {
        updateSelection((TemplateViewHolder) itemHolder, position);
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * The view's id and tag are set to the position for the base click handling, while the remove
     * button's tag holds the holder itself so onClick can read a current position.
     */
    public void bindItem(TemplateViewHolder itemHolder, int position) {
        itemHolder.itemView.setId(position);
        itemHolder.itemView.setTag(position);
        itemHolder.itemView.setOnClickListener(this);

        itemHolder.imageView.setLayoutParams(itemLayoutParams);

        loadMiniature(itemHolder, position);

        // The button's visibility is changed only when showRemoveButton is true; otherwise it
        // stays as the layout defines it.
        if (showRemoveButton) {
            itemHolder.removeButton.setVisibility(View.VISIBLE);
            itemHolder.removeButton.setOnClickListener(this);
            itemHolder.removeButton.setTag(R.id.custom_tag, itemHolder);
        }

        itemHolder.selectorView.setLayoutParams(itemLayoutParams);
        itemHolder.selectorView.setBackgroundResource(R.drawable.bg_selector);
        itemHolder.selectorView.setSelected(position == selectedPosition);
    }

    public void updateSelection(TemplateViewHolder itemHolder, int position) {
        itemHolder.selectorView.setSelected(position == selectedPosition);
    }

    /**
     * Returns a copy, so callers can edit it without changing the list or a pending render.
     */
    public TextCookie getCookieCopy(int position) {
        return new TextCookie(cookies.get(position));
    }

    @Override
    public int getItemCount() {
        return cookies.size();
    }

    @Override
    public long getItemId(int position) {
        // Cookie ids serve as stable item ids and as the keys of the thumbnail cache.
        return cookies.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TemplateViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.remove_template) {
            // The row's current position: rows below a removed one move up without a rebind.
            int position = ((TemplateViewHolder) v.getTag(R.id.custom_tag)).getAdapterPosition();
            // A row that is being removed has no position, so that click is ignored.
            if (position == RecyclerView.NO_POSITION || position >= cookies.size()) {
                return;
            }

            // The list is snapshotted before removal so DiffUtil can compare the old and new lists
            // and dispatch the exact removal.
            Vector<TextCookie> oldCookies = new Vector<>(cookies);
            TextCookie cookie = cookies.remove(position);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CookieDiffCallback(oldCookies, cookies));
            diffResult.dispatchUpdatesTo(TextTemplateAdapter.this);

            // The cookie is deleted from storage after the adapter update, using the removed
            // cookie's id.
            TextCookieStorage.getInstance().removeCookie(cookie.getId());

            if (removeListener != null) {
                int nextPosition;
                final boolean isSelectedRemoved = position == selectedPosition;
                // The next position stays on the same index, or moves to the new last row if the
                // removed row was last. Removing index 4 of 5 gives 3, index 2 of 5 gives 2, and
                // removing the only row gives -1.
                if (getItemCount() > 0) {
                    nextPosition = position >= getItemCount() ? getItemCount() - 1 : position;
                }
                else {
                    nextPosition = -1;
                }

                removeListener.onItemRemoved(isSelectedRemoved, nextPosition);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Holds the thumbnail, the placeholder shown while a render is pending, the selection
     * highlight and the remove button of one row.
     */
    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView placeholder;
        View selectorView;
        View removeButton;

        TemplateViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.image_view);
            this.placeholder = itemView.findViewById(R.id.placeholder);
            this.removeButton = itemView.findViewById(R.id.remove_template);
            this.selectorView = itemView.findViewById(R.id.selector_view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (renderExecutor != null) {
            // The executor is shut down before the cache is cleared; loadMiniature makes a new one
            // when the adapter is attached again.
            renderExecutor.shutdown();
            renderExecutor = null;
        }

        // Cached bitmaps are recycled and the cache cleared, so rows bound after a reattach render
        // again.
        for (Bitmap b: miniatureCache.values()) {
            if (b != null) {
                b.recycle();
            }
        }
        miniatureCache.clear();
    }

    /**
     * Gets whether the selected row was the one removed, and the position to select next, or -1
     * when the list is now empty.
     */
    public interface RemoveListener {
        void onItemRemoved(boolean isSelectedRemoved, int nextPosition);
    }
}
