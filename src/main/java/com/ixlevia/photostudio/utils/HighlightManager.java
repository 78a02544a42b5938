/*
 * Singleton that places marker views over parts of the UI and turns a tap on a marker into a tap
 * on what it marks. Highlights sit in three maps keyed by a class name: attachToActivity uses
 * activityHighlights to add, move and remove markers on every global layout pass, while
 * applyHighlight, applyTipHighlight and dismissById search classHighlights to show or hide views
 * the caller supplies. Each marker view carries its Highlight and class name as tags, which
 * onClick reads to forward the click before removeHighlight dismisses the highlight in all three
 * maps.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HighlightManager implements View.OnClickListener {
    private static final HighlightManager INSTANCE = new HighlightManager();
    /**
     * Keyed by an activity's simple class name, as attachToActivity looks them up.
     */
    private Map<String, ArrayList<Highlight>> activityHighlights;
    /**
     * Keyed by whatever class name callers pass to applyHighlight or applyTipHighlight;
     * dismissById searches only this map.
     */
    private Map<String, ArrayList<Highlight>> classHighlights;
    /**
     * Read only by removeHighlight.
     */
    private Map<String, ArrayList<Highlight>> tipHighlights;

    private HighlightManager() {
        activityHighlights = new HashMap<String, ArrayList<Highlight>>();
        classHighlights = new HashMap<String, ArrayList<Highlight>>();
        tipHighlights = new HashMap<String, ArrayList<Highlight>>();
    }
    
    public static HighlightManager getInstance() {
        return INSTANCE;
    }

    /**
     * Positions the marker at the target's left edge and half the target's height above its top,
     * relative to the container. E.g. a target at screen (300, 500), 80 px tall, in a container at
     * (0, 100) gives translation (300, 360).
     */
    private void updateHighlightPosition(final View container, final View target, final Highlight highlight, String className) {
        int[] pos = new int[2];
        target.getLocationOnScreen(pos);
        // The marker is placed by translation inside the container, so the target's screen
        // position is taken relative to the container's own.
        int[] origin = new int[2];
        container.getLocationOnScreen(origin);

        // A newly created view gets only the target's size; its translation is set on a later
        // layout pass, when this lookup finds it.
        View view = container.findViewById(highlight.getId());
        if (view == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(target.getWidth(), target.getHeight());
            addHighlightView(container.getContext(), container, params, highlight, className);
        } else {
            int x = pos[0] - origin[0];
            int y = pos[1] - origin[1] - target.getHeight()/2;
            if (view.getTranslationX() != x || view.getTranslationY() != y) {
                view.setTranslationX(x);
                view.setTranslationY(y);
            }
        }
    }

    /**
     * Stores a fresh generated id in the highlight so later passes find this view by id and
     * attachToActivity can match it through highlight_tag. container must be a RelativeLayout or
     * the cast throws; attachToActivity checks this before calling.
     */
    private View addHighlightView(Context context, View container, RelativeLayout.LayoutParams params, Highlight highlight, String className) {
        int nextId = IdGenerator.getInstance().nextId();
        highlight.setId(nextId);
        
        ImageView highlightView = new ImageView(context);
        highlightView.setId(nextId);
        highlightView.setTag(R.id.highlight_tag, highlight);
        highlightView.setTag(R.id.highlight_tag_classname, className);
        highlightView.setOnClickListener(this);
        highlightView.setImageResource(R.drawable.ic_new_category);
        highlightView.setLayoutParams(params);

        RelativeLayout layout = (RelativeLayout) container;
        int index = layout.getChildCount();
        // insert before the last child when a help stub is present
        if (container.findViewById(R.id.stub_help) != null) {
            // E.g. with 5 children and a stub present the marker goes in at index 4, so the child
            // that was last stays last and draws above it.
            index--;
        }

        layout.addView(highlightView, index);

        return highlightView;
    }

    /**
     * Dismisses the first equal highlight in each of the three maps under key, so one listed in
     * several maps is dismissed once per map; missing keys are skipped.
     */
    private void removeHighlight(String key, Highlight highlight) {
        ArrayList<Highlight> list = classHighlights.get(key);
        if (list != null) {
            for (Highlight h : list) {
                if (h.equals(highlight)) {
                    h.dismiss();
                    break;
                }
            }
        }
        list = activityHighlights.get(key);
        if (list != null) {
            for (Highlight h : list) {
                if (h.equals(highlight)) {
                    h.dismiss();
                    break;
                }
            }
        }
        list = tipHighlights.get(key);
        if (list != null) {
            for (Highlight h : list) {
                if (h.equals(highlight)) {
                    h.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Registers a global layout listener on the content view only when highlights exist for this
     * activity's simple class name. On each pass every enabled highlight whose container is a
     * RelativeLayout either has its marker removed, when the anchor is missing or not VISIBLE, or
     * has it created or moved over its target.
     */
    public void attachToActivity(final Activity activity) {
        final String className = activity.getClass().getSimpleName();
        final ArrayList<Highlight> highlights = activityHighlights.get(className);
        
        if (highlights != null) {
            final View content = activity.findViewById(android.R.id.content);
            ViewTreeObserver observer = content.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    for (final Highlight highlight : highlights) {
                        if (highlight.isEnabled()) {
                            View container = activity.findViewById(highlight.getContainerId());
                            if (container instanceof RelativeLayout) {
                                final View anchor = activity.findViewById(highlight.getAnchorId());
                                boolean needRemoveHighlight = anchor == null || anchor.getVisibility() != View.VISIBLE;
                                if (needRemoveHighlight) {
                                    View highlightView = container.findViewById(highlight.getId());
                                    // findViewById may return another kind of view with the same
                                    // id, or nothing; the direct children are then scanned from
                                    // last to first for the highlight's id.
                                    if (!(highlightView instanceof ImageView)) {
                                        RelativeLayout layout = (RelativeLayout) container;
                                        int size = layout.getChildCount();
                                        for (int i = size - 1; i >= 0; i--) {
                                            View v = layout.getChildAt(i);
                                            if (v != null && v.getId() == highlight.getId()) {
                                                highlightView = v;
                                                break;
                                            }
                                        }
                                    }
                                    // Only a view tagged with this very highlight is removed;
                                    // resetting the id to NO_ID makes findViewById miss, so the
                                    // next visible pass creates a new marker.
                                    if (highlightView != null && highlight.equals(highlightView.getTag(R.id.highlight_tag))) {
                                        highlight.setId(View.NO_ID);
                                        ((RelativeLayout) container).removeView(highlightView);
                                    }
                                } else {
                                    View target = anchor.findViewById(highlight.getTargetId());
                                    // Skipped while the target is selected or not yet measured
                                    // (width 0), leaving any existing marker where it is.
                                    if (target != null && !target.isSelected() && target.getWidth() != 0) {
                                        updateHighlightPosition(container, target, highlight, className);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Trigger 0 matches only highlights whose own trigger is 0.
     */
    public void applyHighlight(View view, String className, int targetId, int position) {
        applyHighlightAtPosition(view, className, targetId, 0, position);
    }

    /**
     * Shows view as the marker for the first enabled non-tip highlight in className's list with
     * this targetId and tags it for onClick, or sets it GONE. The search stops at the first id
     * match even when its trigger does not fit: a highlight with trigger 2 requested with trigger
     * 1 hides the view, and later entries for that target are not tried.
     */
    public void applyHighlightAtPosition(View view, String className, int targetId, int trigger, int position) {
        ArrayList<Highlight> list = classHighlights.get(className);
        Highlight h = null;
        if (list != null) {
            for (Highlight h1 : list) {
                if (h1.getTargetId() == targetId && h1.isEnabled() && !h1.isTip()) {
                    if (h1.getTrigger() == 0 || h1.getTrigger() == trigger) {
                        h = h1;
                    }
                    break;
                }
            }
        }

        if (h != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setTag(R.id.highlight_tag, h);
            view.setTag(R.id.highlight_tag_classname, className);
            view.setTag(R.id.highlight_tag_position, position);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Matches on target id whatever the enabled or tip state, and dismisses only the first match.
     */
    public boolean dismissById(int id) {
        for (ArrayList<Highlight> list : classHighlights.values()) {
            for (Highlight h : list) {
                if (h.getTargetId() == id) {
                    h.dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the first enabled tip highlight for the target, with no trigger check.
     */
    public void applyTipHighlight(View view, String className, int targetId, int position) {
        ArrayList<Highlight> list = classHighlights.get(className);
        Highlight h = null;
        if (list != null) {
            for (Highlight h1 : list) {
                if (h1.getTargetId() == targetId && h1.isEnabled() && h1.isTip()) {
                    h = h1;
                    break;
                }
            }
        }

        if (h != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            view.setTag(R.id.highlight_tag, h);
            view.setTag(R.id.highlight_tag_classname, className);
            view.setTag(R.id.highlight_tag_position, position);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Highlight highlight = (Highlight) v.getTag(R.id.highlight_tag);
        if (highlight != null) {
            ViewParent parent = v.getParent();
            if (highlight.getContainerId() == 0) {
                while (true) {
                    if (parent == null) {
                        // Reaching the root with no list parent returns without dismissing the
                        // highlight.
                        return;
                    }
                    if (parent instanceof AdapterView) {
                        // The position tag comes from applyHighlight or applyTipHighlight; a
                        // missing tag throws NullPointerException on unboxing.
                        int position = (int) v.getTag(R.id.highlight_tag_position);
                        AdapterView listView = (AdapterView) parent;
                        // A fresh item view is built without a convertView only to supply the view
                        // and id that performItemClick hands to the listener.
                        View child = listView.getAdapter().getView(position, null, listView);
                        if (child != null) {
                            listView.performItemClick(child, position, child.getId());
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                        break;
                    } else if (parent instanceof RecyclerView) {
                        int position = (int) v.getTag(R.id.highlight_tag_position);
                        RecyclerView recyclerView = (RecyclerView) parent;
                        // Null when the item at position is not laid out; nothing is clicked then,
                        // but the highlight is still dismissed below.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null && holder.itemView != null) {
                            boolean clicked = false;
                            if (holder.itemView instanceof ViewGroup) {
                                ViewGroup group = (ViewGroup) holder.itemView;
                                // Tries the second-to-last child of the item first and clicks the
                                // whole item when that child is absent or performClick returns
                                // false; a group with one child asks for index -1, for which
                                // getChildAt returns null.
                                View child = group.getChildAt(group.getChildCount() - 2);
                                if (child != null) {
                                    clicked = child.performClick();
                                }
                            }

                            if (!clicked) {
                                holder.itemView.performClick();
                            }

                            // Asks the adapter to rebind this item after the click.
                            recyclerView.getAdapter().notifyItemChanged(position);
                        }

                        break;
                    }

                    parent = parent.getParent();
                }
            } else if (parent instanceof ViewGroup){
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(v);

                // The target must sit inside the marker's parent; otherwise target is null and
                // performClick throws NullPointerException.
                View target = viewGroup.findViewById(highlight.getTargetId());
                target.performClick();
            } else {
                // A container marker not attached to a ViewGroup is ignored and its highlight
                // stays active.
                return;
            }

            String className = (String) v.getTag(R.id.highlight_tag_classname);
            removeHighlight(className, highlight);
        }
    }
}
