package com.eldato.android.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.app.core.ClientException;
import org.json.JSONException;
import com.eldato.android.IdProvider;
import com.eldato.android.component.ClampedView;
import com.eldato.android.component.SectionTitleBar;
import com.eldato.android.util.ViewStyles;
import com.eldato.gml.GlobalGML;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arranges child fragments into a <i>panel</i>, ie a vertical
 * or horizontal list of fragments, laid out by one of a fixed set of named layouts.
 */
public class PanelFragment extends BaseFragment {
    /**
     * Primary-container child counts for layouts that make the root vertical and the containers
     * horizontal rows. E.g. FOUR_BOX_SQUARE with 4 children puts 2 in the primary row and 2 in the
     * secondary row.
     */
    private static Map<String, Integer> primaryCounts = new HashMap<String, Integer>();

    static {
        primaryCounts.put("TOP_DOWN", 1);
        primaryCounts.put("TABS", 1);
        primaryCounts.put("FLOWING", 1);
        primaryCounts.put("H(2,V(*))", 2);
        primaryCounts.put("FLOWING_TOP_DOWN", 1);
        primaryCounts.put("FOUR_BOX_SQUARE", 2);
        primaryCounts.put("THREE_ONE_OVER", 1);
        primaryCounts.put("THREE_ONE_UNDER", 1);
    }

    /**
     * Primary counts for layouts missing from primaryCounts. These make the root horizontal and
     * the containers vertical columns.
     */
    private static Map<String, Integer> secondaryCounts = new HashMap<String, Integer>();

    static {
        secondaryCounts.put("H(*)", 2);
        secondaryCounts.put("THREE_ONE_LEFT", 1);
        secondaryCounts.put("THREE_ONE_RIGHT", 2);
    }

    /**
     * Read only by getSpanCount and independent of the two maps above, so a name missing here
     * falls back to 2.
     */
    private static Map<String, Integer> layoutCounts = new HashMap<String, Integer>();

    static {
        layoutCounts.put("TOP_DOWN", 2);
        layoutCounts.put("FLOWING", 2);
        layoutCounts.put("H(2,V(*))", 3);
        layoutCounts.put("FLOWING_TOP_DOWN", 2);
        layoutCounts.put("FOUR_BOX_SQUARE", 4);
        layoutCounts.put("THREE_ONE_OVER", 3);
        layoutCounts.put("THREE_ONE_UNDER", 3);
        layoutCounts.put("H(*)", 2);
        layoutCounts.put("THREE_ONE_LEFT", 3);
        layoutCounts.put("THREE_ONE_RIGHT", 3);
        layoutCounts.put("TABS", 1);
    }

    /**
     * E.g. FOUR_BOX_SQUARE gives 4 and TABS gives 1. A null or unknown name gives 2.
     */
    public static int getSpanCount(String layoutName) {
        Integer count = layoutCounts.get(layoutName);
        if (count == null) {
            return 2;
        }
        return count;
    }

    private List<BaseFragment> children;
    private LinearLayout primaryContainer;
    private LinearLayout secondaryContainer;
    private String layoutName;
    private boolean showDividers;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) {

    }

    // builds (or reuses) the panel's view
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        // A view can have only one parent, so a cached view is detached from its old parent before
        // being returned; adding it elsewhere while still attached would throw.
        if (contentView != null) {
            if (contentView.getParent() instanceof ViewGroup)
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            return contentView;
        }

        // Must be set before any addDivider call below, since they all read it. Dividers also
        // appear without the border setting whenever children overflow into a secondary container.
        showDividers = GlobalGML.getShowPanelBorder()
                || children.size() > getPrimaryChildCount(); // have secondary children?

        // create the root view for this fragment
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setPadding(
                getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());

        // use the gutter colors when panel borders are shown
        if (GlobalGML.getShowPanelBorder()) {
            rootLayout.setBackgroundDrawable(GlobalGML.getPanelGutterColorGradient());
        } else {
            rootLayout.setBackgroundDrawable(GlobalGML.getPanelColorGradient());
        }

        // Root orientation is always the opposite of the containers' orientation.
        rootLayout.setLayoutParams(setContainerOrientation(rootLayout));

        int padding = ViewStyles.dpToPx(5);

        primaryContainer = new LinearLayout(getActivity());

        LinearLayout.LayoutParams primaryParams = createContainerParams(primaryContainer);

        // Root children end up as divider, primary, [divider, secondary,] divider, so dividers
        // bracket and separate the containers.
        addDivider(rootLayout);
        rootLayout.addView(primaryContainer, primaryParams);

        // The secondary container exists only when children overflow the primary count, which is
        // the same test populateChildren uses to route a child there.
        if (getPrimaryChildCount() < children.size()) {

            secondaryContainer = new LinearLayout(getActivity());

            LinearLayout.LayoutParams secondaryParams = createContainerParams(secondaryContainer);

            addDivider(rootLayout);
            rootLayout.addView(secondaryContainer, secondaryParams);
        }

        addDivider(rootLayout);


        // keep the new view as the content view
        contentView = rootLayout;
        populateChildren(inflater);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadData(String dataChangeEvent) throws ClientException, JSONException, IOException {
        if (isInactive()) return;
        // An exception from one child propagates and the remaining children are not reloaded.
        for (Fragment child : children) {
            if (child instanceof BaseFragment) {
                ((BaseFragment) child).reloadData(dataChangeEvent);
            }
        }
    }

    @Override
    public void onDataChanged(String dataChangeEvent) {
        if (isInactive()) return;
        for (Fragment child : children) {
            if (child instanceof BaseFragment) {
                ((BaseFragment) child).onDataChanged(dataChangeEvent);
            }
        }
    }

    /**
     * children must be non-null before the view is built. A null layoutName behaves like an
     * unknown layout: one primary child and a vertical root.
     */
    public void setChildren(List<BaseFragment> children, String layoutName) {
        this.children = children;
        this.layoutName = layoutName;
    }

    /**
     * Adds a visual divider to the provided layout when dividers are shown.
     * The divider is a square of 8dp.
     *
     * @param layout the layout to add the divider to
     */
    private void addDivider(LinearLayout layout) {
        if (showDividers) {
            layout.addView(isSuspended(), createDividerParams());
        }
    }

    /**
     * Create the individual panels for the child fragments that make up this <i>panel</i>.
     *
     * @param inflater the layout inflater used to create any sub views
     */
    private void populateChildren(LayoutInflater inflater) {
        // change the child fragments to match this panels layout
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // keep track of how many fragments we've processed
        int childCount = 0;

        // leading dividers of the containers
        addDivider(primaryContainer);

        if (secondaryContainer != null) {
            addDivider(secondaryContainer);
        }

        /* iterate over all the children and add them to the
         * proper container using the correct size
         */
        for (final BaseFragment frag : children) {

            // remove the child first if needed, so it can be re-added with the correct layout
            if (frag.isAdded()) {
                ft.remove(frag);
            }

            // add the new child
            LinearLayout panel = new LinearLayout(getActivity());

            // pad the panel when borders are shown
            if (GlobalGML.getShowPanelBorder()) {
                int panelPadding = ViewStyles.dpToPx(10);
                panel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
            }

            GradientDrawable drawable = GlobalGML.buildGradientDrawable(GlobalGML.getPanelColor());
            if (GlobalGML.getShowPanelBorder()) {
                drawable.setCornerRadius(ViewStyles.dpToPx(10));
                drawable.setStroke(ViewStyles.dpToPx(2), GlobalGML.getPanelBorderColor());
            }
            panel.setBackgroundDrawable(drawable);


            panel.setOrientation(LinearLayout.VERTICAL);

            // Each panel gets a fresh id from IdProvider, and that id is passed to ft.a with the
            // child, so every child is paired with its own panel.
            int panelId = IdProvider.nextId();
            panel.setId(panelId);

            if (frag.isPanelEnabled()) {

                // add a title bar above the child's content
                SectionTitleBar sectionTitleBar = new SectionTitleBar(getActivity());
                panel.addView(sectionTitleBar);

                // hand the title bar to the child
                frag.attachPanel(sectionTitleBar);
            }

            LinearLayout.LayoutParams layoutParams;

            // calculate the size of this child by dividing the available space by the number of children
            if (primaryContainer.getOrientation() == LinearLayout.HORIZONTAL) {
                layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            } else {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            }

            // The first getPrimaryChildCount() children go to the primary container and the rest
            // to the secondary one. E.g. H(*) with 5 children gives 2 primary and 3 secondary.
            if (childCount < getPrimaryChildCount()) {
                primaryContainer.addView(panel, layoutParams);
                addDivider(primaryContainer);
            } else {
                secondaryContainer.addView(panel, layoutParams);
                addDivider(secondaryContainer);
            }

            ft.add(panelId, frag, Integer.toString(IdProvider.nextId()));

            // increment child count
            childCount++;

        }
        ft.commit();
    }

    /**
     * Create the view that is used as a divider between the containers.
     *
     * @return the divider view
     */
    private View isSuspended() {
        return new ClampedView(getActivity());
    }

    /**
     * Provides the params to create the divider between the child panels.
     *
     * @return the parameters for the location/size of the divider
     */
    private LinearLayout.LayoutParams createDividerParams() {

        int dividerSize = ViewStyles.dpToPx(8);

        return new LinearLayout.LayoutParams(dividerSize, dividerSize);
    }

    /**
     * Provides the params to create the contents of this level of the panel.
     *
     * @return the parameters for the location/size of the container
     */
    private LinearLayout.LayoutParams createContainerParams(LinearLayout primaryContainer) {

        // Layouts in primaryCounts, or a null name, get horizontal rows that share the root's
        // height; every other name gets vertical columns that share its width.
        LinearLayout.LayoutParams params;
        int orientation;
        if (layoutName == null || primaryCounts.get(layoutName) != null) {
            orientation = LinearLayout.HORIZONTAL;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1);
        } else {
            orientation = LinearLayout.VERTICAL;
            params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }

        primaryContainer.setOrientation(orientation);
        return params;
    }

    private LinearLayout.LayoutParams setContainerOrientation(LinearLayout primaryContainer) {

        int orientation;
        if (layoutName == null || primaryCounts.get(layoutName) != null) {
            orientation = LinearLayout.VERTICAL;
        } else {
            orientation = LinearLayout.HORIZONTAL;
        }

        primaryContainer.setOrientation(orientation);
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Capped at the number of children. E.g. THREE_ONE_RIGHT with 1 child gives 1, and a known
     * layout with no children gives 0. A null or unknown name gives 1.
     */
    private int getPrimaryChildCount() {

        if (primaryCounts.get(layoutName) != null)
            return Math.min(children.size(), primaryCounts.get(layoutName));
        else if (secondaryCounts.get(layoutName) != null)
            return Math.min(children.size(), secondaryCounts.get(layoutName));
        else // layout is missing or unknown
            return 1;
    }
}
