/*
 * Shows a sticker picker: a drawer lists categories, a grid shows the stickers of the chosen
 * category, and tapping grid cells toggles them into a selection capped at 12 together with a
 * count set from outside. stickerGroups holds one StickerItem array per category, built from
 * StickerResources.ids; drawer position p, counted from 1 because the list has a non-selectable
 * header, shows group p-1. Selection lives both in each item's selectCount and in the
 * selectedStickers list, which the grid click handler keeps in step. OK hands the chosen items to
 * the SelectionListener, or hides the fragment when none is set; the menu button either clears the
 * selection or opens the drawer.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.editor.summer.frames.sunset.R;

import java.util.ArrayList;
import java.util.List;

public class StickerGalleryFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Static, so shared by every instance; it picks the group shown first and the drawer row
     * checked at start, offset by one for the header.
     */
    public static int selectedIndex = 0;

    /**
     * Positive button of the limit dialog; an AlertDialog button dismisses the dialog by itself,
     * so nothing more is needed.
     */
    class NoOpDialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {

        }
    }

    /**
     * Implemented by the host: onStickersChosen receives the items picked when OK is pressed, and
     * onReset is called when the menu button clears the selection while the drawer is open.
     */
    public interface SelectionListener
    {
        public void onStickersChosen(StickerItem[] stickers);

        public void onReset();
    }

    /**
     * Cap on selectedCount plus selectedStickers.size(); also formatted into the header and limit
     * messages.
     */
    final int maxSelection = 12;

    Context appContext;
    Activity hostActivity;
    Animation slideInAnimation;
    Animation slideOutAnimation;
    ListView navDrawerList;
    ImageView toggleButton;
    private LinearLayout gridContentLayout;
    DrawerLayout drawerLayout;
    View progressView;
    TextView headerText;
    NavItem[] navItems;
    StickerItem[][] stickerGroups;
    int pendingLoads = 0;
    /**
     * Last drawer position clicked; a click on the same position skips swapping the grid's data.
     */
    int selectedTab = selectedIndex;
    /**
     * Screen x of the toggle's right edge, set by updateToggleOffset; 0 or less means it is not
     * yet measured.
     */
    int toggleEdgeX = 0;
    StickerGridAdapter gridAdapter;
    GridView gridView;
    /**
     * Lets the inner classes pass the fragment to hide().
     */
    StickerGalleryFragment self = this;
    float toggleTranslation = 0;
    SelectionListener selectionListener;
    View.OnClickListener menuClickListener = new MenuClickListener();
    List<StickerItem> selectedStickers = new ArrayList<StickerItem>();
    /**
     * Count supplied from outside through setSelectedCount, added to the local list size for both
     * the limit and the header.
     */
    int selectedCount = 0;

    /**
     * One instance serves both the menu and OK buttons and branches on the clicked view's id.
     */
    class MenuClickListener implements View.OnClickListener
    {
        class DelayedCloseTask implements Runnable
        {

            @Override
            public void run()
            {
                // Acts only if loads are still pending when it runs. It then hides the progress
                // view and hides the fragment, as the path with no listener does.
                if (pendingLoads > 0)
                {
                    if (progressView != null)
                    {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    if (getActivity() != null)
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
                    }
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            int buttonId = v.getId();
            if (buttonId == R.id.imb_fragment_sticker_menu)
            {
                resetSelection();
            }
            if (buttonId == R.id.sticker_gallery_ok)
            {
                // Handler() binds to the calling thread's looper, the main thread here, so the
                // close task runs there 30000 ms later.
                Handler h = new Handler();
                h.postDelayed(new DelayedCloseTask(), 30000);

                // Clears selectCount on every item of every group, not just the group on screen,
                // so no category keeps a badge after OK.
                int groupLen = stickerGroups.length;
                for (int i = 0; i < groupLen; i++)
                {
                    int len = stickerGroups[i].length;
                    for (int j = 0; j < len; j++)
                    {
                        stickerGroups[i][j].selectCount = 0;
                    }
                }

                // Copies the list into an array before clearing it, since the listener gets the
                // array and the list starts empty for the next selection.
                int count = selectedStickers.size();
                StickerItem[] chosenItems = new StickerItem[count];
                for (int i = 0; i < count; i++)
                {
                    chosenItems[i] = selectedStickers.get(i);
                }
                selectedStickers.clear();

                // With no listener OK only hides the fragment; commitAllowingStateLoss lets the
                // hide go through even after the activity has saved its state.
                if (selectionListener == null)
                {
                    getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
                } else
                {
                    for (int i = 0; i < chosenItems.length; i++)
                    {
                        if (chosenItems[i].isRemote)
                        {
                        }
                    }
                    // With pendingLoads at 0 the progress view is hidden and the chosen items go
                    // straight to the listener.
                    if (pendingLoads <= 0)
                    {
                        if (progressView != null)
                        {
                            progressView.setVisibility(View.INVISIBLE);
                        }
                        if (selectionListener != null)
                        {
                            selectionListener.onStickersChosen(chosenItems);
                        } else
                        {
                            getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills stickerGroups[start] up to stickerGroups[count-1], with row r of ids supplying group
     * start+r; count is an end index, not a length. Example: start 2, count 5 builds groups 2, 3
     * and 4 from ids rows 0, 1 and 2. A null ids leaves those slots as they were.
     */
    private void fillStickerGroups(int start, int count, int[][] ids)
    {
        if (ids != null)
        {
            int row = 0;
            for (int i = start; i < count; i++)
            {
                int len = ids[row].length;
                stickerGroups[i] = new StickerItem[len];
                for (int j = 0; j < len; j++)
                {
                    stickerGroups[i][j] = new StickerItem(ids[row][j]);
                }
                row++;
            }
        }
    }

    /**
     * Needs the fragment's view, since the grid is found through getView(); builds stickerGroups
     * on first use, shows the group at selectedIndex and sends grid taps to this fragment's
     * onItemClick.
     */
    private void initGrid()
    {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        if (stickerGroups == null)
        {
            loadStickerGroups();
        }

        gridAdapter = new StickerGridAdapter(appContext, stickerGroups[StickerGalleryFragment.selectedIndex], gridView);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Sizes stickerGroups as the art groups plus the StickerResources.ids groups, fills the art
     * groups first and the resource groups after them. With artStickerIds null the art part adds
     * 0, so with N rows of ids startIndex stays 0, count becomes N and group i is built from
     * StickerResources.ids[i].
     */
    private void loadStickerGroups()
    {
        int[][] artStickerIds = null;
        int groupCount = StickerResources.ids.length + (artStickerIds == null ? 0 : artStickerIds.length);

        stickerGroups = new StickerItem[groupCount][];

        int startIndex = 0;
        int count = startIndex + (artStickerIds == null ? 0 : artStickerIds.length);
        fillStickerGroups(startIndex, count, artStickerIds);
        startIndex += (artStickerIds == null ? 0 : artStickerIds.length);
        count = startIndex + (StickerResources.ids.length);
        fillStickerGroups(startIndex, count, StickerResources.ids);
    }

    /**
     * With the drawer open, clears every selectCount and the list, redraws the grid and calls
     * onReset; with it closed, it only opens the drawer. selectionListener must be set before this
     * runs with the drawer open, as it is called without a null check.
     */
    public void resetSelection()
    {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            // clear selection

            {
                int gLength = stickerGroups.length;
                for (int i = 0; i < gLength; i++)
                {
                    int sLength = stickerGroups[i].length;
                    for (int j = 0; j < sLength; j++)
                    {
                        stickerGroups[i][j].selectCount = 0;
                    }
                }
                selectedStickers.clear();
                gridAdapter.notifyDataSetChanged();
                selectionListener.onReset();
            }
        } else
        {
            drawerLayout.openDrawer(navDrawerList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);
        progressView = v.findViewById(R.id.progress_download);
        if (progressView != null)
        {
            progressView.setVisibility(View.INVISIBLE);
        }
        headerText = (TextView) v.findViewById(R.id.textView_header);
        // The header starts from the zero-selected message, filled in with the cap.
        headerText.setText(String.format(getString(R.string.sticker_items_selected_zero), maxSelection));


        ImageButton menuButton = (ImageButton) v.findViewById(R.id.imb_fragment_sticker_menu);
        menuButton.setOnClickListener(menuClickListener);
        gridContentLayout = (LinearLayout) v.findViewById(R.id.grid_content_layout);
        if ("SummerPhotoFrames".equals("FontStudioOverlay"))
        {
            gridContentLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.sticker_bar_background_font_studio_project));
        }
        ImageButton okButton = (ImageButton) v.findViewById(R.id.sticker_gallery_ok);
        okButton.setOnClickListener(menuClickListener);

        toggleButton = (ImageView) v.findViewById(R.id.toggle_button);

        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_galler_toggle);

        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_gallery_toggle);

        slideInAnimation.setFillAfter(true);
        slideOutAnimation.setFillAfter(true);

        toggleButton.setOnTouchListener(new NavTouchListener());
        // post runs the measurement after layout, when getLocationOnScreen and getWidth return
        // real values instead of zeros.
        toggleButton.post(new ToggleOffsetTask());

        initNavItems();
        NavListAdapter adapter = new NavListAdapter(getActivity(), navItems);

        drawerLayout = (DrawerLayout) v.findViewById(R.id.layout_gallery_fragment_drawer);
        navDrawerList = (ListView) v.findViewById(R.id.sticker_nav_drawer);
        // The header row is added with isSelectable false and shifts every adapter position by
        // one: drawer position p shows navItems[p-1] and stickerGroups[p-1].
        navDrawerList.addHeaderView(inflater.inflate(R.layout.layout_sticker_header, null, false),
                null, false);
        navDrawerList.setAdapter(adapter);
        // Row for selectedIndex, plus one for the header.
        navDrawerList.setItemChecked(selectedIndex + 1, true);
        navDrawerList.setOnItemClickListener(new NavItemClickListener());

        drawerLayout.setDrawerListener(new DrawerCallback());

        return v;
    }

    /**
     * Slides the toggle button along with the drawer.
     */
    class DrawerCallback extends DrawerLayout.SimpleDrawerListener
    {
        @SuppressLint("NewApi")
        @Override
        public void onDrawerOpened(View view)
        {
        }

        @SuppressLint("NewApi")
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
            // Measures here if the post-layout measurement has not run yet or returned 0.
            if (toggleEdgeX <= 0)
            {
                updateToggleOffset();
            }
            // slideOffset runs from 0 closed to 1 open, so with toggleEdgeX 120 an offset of 0.5
            // gives x = -60 and a fully open drawer gives x = -120, moving the toggle left in step
            // with the drawer.
            toggleTranslation = -slideOffset * toggleEdgeX;
            // View.setX exists only from API 11; on older versions the toggle stays where it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                toggleButton.setX(toggleTranslation);
            }

        }

        @SuppressLint("NewApi")
        @Override
        public void onDrawerClosed(View view)
        {
            super.onDrawerClosed(view);
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
            if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(Gravity.LEFT))
            {
            }
        }
    }

    /**
     * Records the screen x of the toggle's right edge: a left edge at 16 with width 48 gives 64.
     */
    void updateToggleOffset()
    {
        int[] location = new int[2];
        toggleButton.getLocationOnScreen(location);
        toggleEdgeX = location[0] + toggleButton.getWidth();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Both fields hold the same activity; appContext is the one used for strings, dialogs and
        // the grid adapter.
        appContext = getActivity();
        hostActivity = getActivity();
    }

    public void setSelectionListener(SelectionListener listener)
    {
        selectionListener = listener;
    }

    /**
     * Builds the eleven category rows once and keeps them for later calls. bgItems is null, so
     * bgLength stays 0 and the categories fill indices 0 to 10; with a non-null bgItems they would
     * follow its entries.
     */
    void initNavItems()
    {
        if (navItems == null)
        {
            int bgLength = 0;
            NavItem[] bgItems = null;
            if (bgItems != null)
            {
                bgLength = bgItems.length;
                navItems = new NavItem[bgLength + 11];
                for (int i = 0; i < bgItems.length; i++)
                {
                    navItems[i] = bgItems[i];
                }
            } else
            {
                navItems = new NavItem[11];
            }


            navItems[bgLength + 0] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_accessory),
                    R.drawable.list_accessory, 101);

            navItems[bgLength + 1] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_cat_face),
                    R.drawable.list_cat_face_44, 102);

            navItems[bgLength + 2] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_dog_face),
                    R.drawable.list_dog_face, 103);

            navItems[bgLength + 3] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_emoji),
                    R.drawable.list_emoji, 104);


            navItems[bgLength + 4] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_monster),
                    R.drawable.list_monster, 105);

            navItems[bgLength + 5] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_glasses),
                    R.drawable.list_glasses, 106);

            navItems[bgLength + 6] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_hat),
                    R.drawable.list_hat_18, 107);

            navItems[bgLength + 7] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_flower_crown),
                    R.drawable.list_flower_crown_17, 108);


            navItems[bgLength + 8] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_rainbow),
                    R.drawable.list_rainbow_05, 109);

            navItems[bgLength + 9] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_text),
                    R.drawable.list_text_04, 110);


            navItems[bgLength + 10] = new NavItem(appContext.getString(R.string.sticker_navigation_name_list_others),
                    R.drawable.list_other_48, 111);

            // Marks rows 3, 4 and 9 (emoji, monster, text) as new so NavListAdapter shows their
            // badge; the indices hold only when no bgItems come first.
            if (bgItems == null)
            {
                navItems[9].isNew = true;
                navItems[4].isNew = true;
                navItems[3].isNew = true;
            }

        }
    }

    void setupDefaults()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // When the gallery is shown again, the grid is refreshed so its badges match selectCount
        // values changed before it was hidden, such as those cleared by OK.
        super.onHiddenChanged(hidden);
        if (gridView != null && !hidden)
        {
            gridAdapter.notifyDataSetChanged();
            gridView.invalidateViews();
        }
    }

    /**
     * The int sum is taken before string concatenation, because + evaluates left to right:
     * selectedCount 3 with 2 local picks prints 5 followed by the formatted text. The null check
     * covers calls made before onCreateView.
     */
    public void setSelectedCount(int count)
    {
        selectedCount = count;
        if (headerText != null)
        {
            headerText.setText(selectedCount + selectedStickers.size() + String.format(getString(R.string.sticker_items_selected), maxSelection));
        }
    }

    class DrawerOpenTask implements Runnable
    {

        @Override
        public void run()
        {
            drawerLayout.openDrawer(navDrawerList);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initGrid looks up the grid through getView(), so it runs here, once the view exists.
        initGrid();
        setupDefaults();
        // postDelayed runs the task on the UI thread 600 ms later, so the drawer opens shortly
        // after the gallery first appears.
        if (drawerLayout != null)
        {
            drawerLayout.postDelayed(new DrawerOpenTask(), 600);
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    class NavTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            drawerLayout.openDrawer(navDrawerList);
            // Returns true so the toggle consumes every touch event; openDrawer runs on each
            // one, moves included.
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    class NavItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Closes the drawer on every tap, even on the category already shown.
            drawerLayout.closeDrawer(navDrawerList);

            if ("SummerPhotoFrames".equals("FontStudioOverlay"))
            {
                if (position == 1)
                {
                    gridContentLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.sticker_bar_background_font_studio_project));
                } else
                {
                    gridContentLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.sticker_bar_background));
                }
            }

            // Position p shows stickerGroups[p-1] because of the header row: the first category, p
            // = 1, shows group 0.
            if (selectedTab != position)
            {
                if (stickerGroups == null)
                {
                    loadStickerGroups();
                }

                // setStickers only swaps the array, so the scroll and notifyDataSetChanged after
                // it are what bring the new group on screen from the top.
                gridAdapter.setStickers(stickerGroups[position - 1]);
                gridView.smoothScrollToPosition(0);
                gridAdapter.notifyDataSetChanged();
            }
            selectedTab = position;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cap counts both external and local picks, and it only blocks cells not already
        // selected, so a selected cell can still be cleared at the cap. Example: 10 external and 2
        // local make 12, so a new cell is refused but a selected one toggles off.
        if (selectedCount + selectedStickers.size() >= maxSelection && gridAdapter.stickers[position].selectCount == 0)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(String.format(getString(R.string.sticker_choose_limit), maxSelection));
            builder.setPositiveButton("OK", new NoOpDialogListener());
            AlertDialog alertDialog = builder.create();    //set the alert for displaying
            alertDialog.show();                          //display the alert
        } else
        {
            // selectCount toggles between 0 and 1.
            if (gridAdapter.stickers[position].selectCount == 0)
            {
                gridAdapter.stickers[position].selectCount++;
            } else
            {
                gridAdapter.stickers[position].selectCount = 0;
            }
            // Updates only the tapped cell's badge rather than redrawing the whole grid.
            ImageView badgeView = (ImageView) view.findViewById(R.id.image_view_item_selected);
            if (badgeView.getVisibility() == View.INVISIBLE && gridAdapter.stickers[position].selectCount == 1)
            {
                badgeView.setVisibility(View.VISIBLE);
            }
            if (badgeView.getVisibility() == View.VISIBLE && gridAdapter.stickers[position].selectCount == 0)
            {
                badgeView.setVisibility(View.INVISIBLE);
            }

            StickerItem clickedSticker = gridAdapter.stickers[position];
            // selectCount is now 0 or 1: 0 removes the sticker found by identity (==), 1 appends
            // it, so each selected item sits in the list once, in tap order.
            if (gridAdapter.stickers[position].selectCount != 1)
            {
                for (int i = 0; i < selectedStickers.size(); i++)
                {
                    if (selectedStickers.get(i) == clickedSticker)
                    {
                        selectedStickers.remove(i);
                        break;
                    }
                }
            } else
            {
                selectedStickers.add(gridAdapter.stickers[position]);
            }

            headerText.setText(selectedCount + selectedStickers.size() + String.format(getString(R.string.sticker_items_selected), maxSelection));
        }

    }

    /**
     * Posted from onCreateView so the toggle is measured once it has been laid out.
     */
    class ToggleOffsetTask implements Runnable
    {
        @Override
        public void run()
        {
            updateToggleOffset();
        }
    }
}
