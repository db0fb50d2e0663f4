/*
 * Hosts a panel that slides up over the map to list the units of a tapped marker cluster, plus a
 * touch strip above it that closes the panel. The panel is parked below the view on first layout.
 * openClusterMenu raises it to a point set from the header and map heights, sizes the list and the
 * map padding to match, and remembers the cluster position and unit ids. closeClusterMenu sends
 * the panel back, restores the map padding and collapses the touch strip. Closing by fling, by
 * touching above the panel or by choosing a unit leads, through MainActivity, to a recenter or a
 * unit switch, mostly after a 100 ms delay.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.ClusterMarkersAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.AboveSlidingLayout;
import com.jalberix.wialon_client.ui.views.CatchTouchFrameLayout;

import java.util.List;

public class FrontMapFragment extends BaseFragment
{
    private GestureDetector mGestureDetector;
    private View mRootView;
    private AboveSlidingLayout mAboveSlidingLayout;
    private CatchTouchFrameLayout mTouchForCLoseView;
    private ViewGroup mAboveSlidingView;
    private ListView mAboveSlidingLayoutListView;

    private List<Long> mClusterUnitsIds;
    private LatLng mClusterLatLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_front_map, container, false);
        mAboveSlidingLayout = (AboveSlidingLayout) mRootView.findViewById(R.id.above_sliding_layout);
        mTouchForCLoseView = (CatchTouchFrameLayout) mRootView.findViewById(R.id.touch_for_close_view);
        mAboveSlidingView = (ViewGroup) mRootView.findViewById(R.id.above_sliding_view);
        mAboveSlidingLayoutListView = (ListView) mRootView.findViewById(R.id.above_sliding_view_list);
        // Root size is only known after layout, so the sliding view is sized to the root once,
        // with a bottom margin of minus its height that places it fully below the view; the
        // listener then removes itself.
        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mRootView.getWidth(), mRootView.getHeight(), Gravity.BOTTOM);
                layoutParams.bottomMargin = -mRootView.getHeight();
                mAboveSlidingView.setLayoutParams(layoutParams);
                mRootView.removeOnLayoutChangeListener(this);
            }
        });

        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener()
        {
            private boolean mListViewTop;

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Remembers at touch start whether the list shows its first row, so a fling closes
                // the panel only when the list is at its top.
                mListViewTop = mAboveSlidingLayoutListView != null && mAboveSlidingLayoutListView.getFirstVisiblePosition() == 0;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (mListViewTop)
                {
                    // A downward fling of more than 150 px, for example from y 200 to y 400,
                    // closes the panel and recenters on the cluster 100 ms later.
                    if (e2.getY() - e1.getY() > 150)
                    {
                        closeClusterMenu();
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mClusterLatLng != null)
                                {
                                    ((MainActivity) mActivity).centerOnUnit(mClusterLatLng, false);
                                }
                            }
                        }, 100);
                        return false;
                    }
                }

                return false;
            }
        });

        // Since each callback above returns false, the detector normally reports the touch as
        // unhandled and the list keeps scrolling by itself.
        mAboveSlidingLayoutListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mTouchForCLoseView.registerMapFrameLayoutListener(new CatchTouchFrameLayout.CatchTouchFrameLayoutListener()
        {
            @Override
            public void onTouch(MotionEvent ev)
            {
                // Touching the strip above the open panel closes it and recenters the map on the
                // cluster straight away.
                closeClusterMenu();
                if (mClusterLatLng != null)
                {
                    ((MainActivity) mActivity).centerOnUnit(mClusterLatLng, false);
                }
            }
        });

        return mRootView;
    }

    public void openClusterMenu(LatLng latLng, List<Long> ids)
    {
        // Stored so that update can rebuild the list and the close paths can recenter on the
        // cluster.
        mClusterLatLng = latLng;
        mClusterUnitsIds = ids;
        int bottomMargin = getPanelBottomMargin();

        // Example: a root height of 1000 and a header of 100 give a margin of 460, so the panel
        // moves to -460 and the list gets 1000 - 460 = 540 px, which also becomes the map's bottom
        // padding.
        mAboveSlidingLayout.moveToAnchor(-bottomMargin);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAboveSlidingLayoutListView.getLayoutParams();
        layoutParams.height = mRootView.getHeight() - bottomMargin;
        mAboveSlidingLayoutListView.setLayoutParams(layoutParams);

        mAboveSlidingLayoutListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
            {
                closeClusterMenu();
                // Read at click time rather than inside the delayed task, so the choice between
                // switching and updating follows the mode at the moment of the click.
                final boolean isCenterOnAllUnits = ((MainActivity) mActivity).isCenterOnAllUnitsMode();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isCenterOnAllUnits)
                        {
                            ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(id, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
                        }
                        else
                        {
                            ((MainActivity) mActivity).updateUnitAtMapAndSecondaryMenu(id);
                        }
                    }
                }, 100);
            }
        });

        ((ListView) mAboveSlidingView.findViewById(R.id.above_sliding_view_list)).setAdapter(new ClusterMarkersAdapter(getActivity(), mClusterUnitsIds));
        ((MainActivity) mActivity).setMapPadding(-1, -1, -1, layoutParams.height, false);

        // The close strip covers the area above the panel, from the top down to the panel margin.
        mTouchForCLoseView.setLayoutParams(new FrameLayout.LayoutParams(mRootView.getWidth(), getPanelBottomMargin(), Gravity.TOP));
    }

    private boolean isClusterMenuOpen()
    {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAboveSlidingView.getLayoutParams();
        // The panel counts as closed only at the parked margin of minus the root height, the same
        // value closeClusterMenu passes to moveToAnchor.
        return layoutParams.bottomMargin != -mRootView.getHeight();
    }

    public void closeClusterMenu()
    {
        // Does nothing when already closed, so every close path can call it without checking
        // first.
        if (isClusterMenuOpen())
        {
            mAboveSlidingLayout.moveToAnchor(-mRootView.getHeight());
            // While the secondary menu is showing it sets its own map paddings; otherwise the
            // bottom padding made for the panel is cleared.
            if (((MainActivity) mActivity).getSecondaryMenuFragment().isVisible())
            {
                ((MainActivity) mActivity).getSecondaryMenuFragment().forceUpdateMapPaddings();
            }
            else
            {
                ((MainActivity) mActivity).setMapPadding(-1, -1, -1, 0, false);
            }
            // A zero-height strip stops catching touches while the panel is closed.
            mTouchForCLoseView.setLayoutParams(new FrameLayout.LayoutParams(mRootView.getWidth(), 0, Gravity.TOP));
        }
    }

    public void update()
    {
        ((ListView) mAboveSlidingView.findViewById(R.id.above_sliding_view_list)).setAdapter(new ClusterMarkersAdapter(getActivity(), mClusterUnitsIds));
    }

    /**
     * Header height plus 40% of the map area below it.
     */
    private int getPanelBottomMargin()
    {
        int mapHeight = mRootView.getHeight() - ((MainActivity) mActivity).getHeaderContainerHeight();
        return (int) (((MainActivity) mActivity).getHeaderContainerHeight() + mapHeight * 0.4);
    }
}
