/*
 * Base for screens with a shared header bar over a content area. onCreateView inflates a common
 * layout, finds the header views and sets them up from the subclass's header type and the title
 * argument. It shows an unread-notifications dot for the current user, then fills the content area
 * with the subclass's setContent view. When the delayed-show argument is set, a progress view
 * comes first, and the subclass later calls showContent, which cross-fades to the content. Header
 * types with an accept button need the subclass to supply a click listener.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

public abstract class BaseHeaderFragment extends BaseFragment {

    public static final String KEY_HEADER_TYPE = "key_header_type";
    /**
     * Argument keys read by onCreateView and updateHeaderByType. A non-empty title replaces the
     * layout's title, and the flag selects the delayed content path.
     */
    public static final String HEADER_TITLE_TEXT = "header_title_text";
    public static final String DELAYED_CONTENT_SHOW = "delayed_content_show";

    private enum Animation {
        PROGRESS,
        SUCCESS,
        FAIL
    }

    public enum HeaderType {
        MENU_TITLE_MAP,
        BACK_TITLE_ACCEPT_MAP,
        MENU_TITLE_ACCEPT_MAP,
        BACK_TITLE,
        BACK_TITLE_MAP,
        EMPTY
    }

    /* Content containers */
    protected ViewGroup mContentContainer;
    protected ViewGroup mHeaderContainer;
    /* Header  View */
    private TextView mTitleTextView;
    private ImageView mMenuToggle;
    private ImageView mMapToggle;
    private ImageView mBack;
    private ImageView mAccept;
    private ViewGroup mMenuButtonContainer;
    /* Saved inflater for delayed show */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    /* View to indicate loading */
    private View mProgressView;
    private View eventCacheWrapper;
    private View cacheStub;

    /**
     * True for the three header types whose layout shows a back arrow, so overriding getHeaderType
     * changes this answer too.
     */
    public boolean hasBackButton() {
        return getHeaderType().equals(HeaderType.BACK_TITLE_MAP) || getHeaderType().equals(HeaderType.BACK_TITLE)
                || getHeaderType().equals(HeaderType.BACK_TITLE_ACCEPT_MAP);
    }

    /**
     * Both setTitle forms do nothing until onCreateView has found the title view.
     */
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    public void setTitle(int resId) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(resId);
        }
    }

    /**
     * Unlike setTitle there is no null check, so this must only be called after onCreateView.
     */
    protected void setAcceptVisibile(boolean isVisible) {
        mAccept.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Default null. A subclass whose header type has an accept button (BACK_TITLE_ACCEPT_MAP or
     * MENU_TITLE_ACCEPT_MAP) must override this, or updateHeaderByType throws while the view is
     * created.
     */
    protected View.OnClickListener getOnAcceptClickListener() {
        return null;
    }

    protected HeaderType getHeaderType() {
        return HeaderType.MENU_TITLE_MAP;
    }

    /**
     * Replaces the back arrow's listener, and is ignored before the views exist.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        if (mBack != null) {
            mBack.setOnClickListener(listener);
        }
    }

    /**
     * View that need be displated as content of fragment
     *
     * @param inflater  - layout inflater
     * @param container - view container
     * @return - preparad view to be inserted
     */
    protected abstract View setContent(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_header, container, false);

        initViews(rootView);

        updateHeaderByType();

        // The dot is shown only with a logged-in user who has at least one unread notification on
        // the current server. With no user, the layout's own visibility stays.
        User user = Session.getInstance().getCurrUser();

        if (user != null) {
            int count = NotificationsDbHelper.getInstance(mActivity)
                    .getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());

            View view = rootView.findViewById(R.id.notifications_indicator);

            if (view != null) {
                view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        }

        // Both branches save the inflater and container, so the public showContent can later build
        // the content with the same parent.
        if (getArguments() != null && getArguments().getBoolean(DELAYED_CONTENT_SHOW, false)) {
            mInflater = inflater;
            mContainer = container;

            showProgress(inflater, container);

            // Clearing the flag in the arguments means that if this same instance creates its view
            // again, the content shows at once with no progress stage.
            getArguments().putBoolean(DELAYED_CONTENT_SHOW, false);
        } else {
            mInflater = inflater;
            mContainer = container;
            showContent(inflater, container);
        }

        return rootView;
    }

    /**
     * Meant for the delayed path, once the subclass's data is ready. It does nothing while
     * detached or before the content area exists.
     */
    public void showContent() {
        showContent(mInflater, mContainer);
    }

    private void showContent(LayoutInflater inflater, ViewGroup container) {
        if (isAdded() && mContentContainer != null) {
            if (mProgressView != null) {
                // The progress view fades out over 200 ms and is removed when the fade ends.
                // Meanwhile the new content starts at alpha 0 and fades in over the same 200 ms,
                // so the two cross-fade.
                mProgressView.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mContentContainer.removeView(mProgressView);
                        mProgressView = null;
                    }
                });
                View view = setContent(inflater, container);
                view.setAlpha(0);
                mContentContainer.addView(view);
                view.animate().setDuration(200).alpha(1);
            } else {
                // Without a progress view, the content is added at once with no animation.
                mContentContainer.addView(setContent(inflater, container));
            }
        }
    }

    private void showProgress(LayoutInflater inflater, ViewGroup container) {
        // Kept in mProgressView so that showContent knows to animate the switch.
        mContentContainer.addView(mProgressView = inflater.inflate(R.layout.view_progress_bar, container, false));
    }

    protected void setHeaderBackgroundColor(int color) {
        mHeaderContainer.setBackgroundColor(color);
    }

    protected ViewGroup getHeaderContainerView() {
        return mHeaderContainer;
    }

    /**
     * Re-applies the title argument and header type, for subclasses whose getHeaderType answer
     * changes after creation.
     */
    protected void forceUpdateHeader() {
        updateHeaderByType();
    }

    /**
     * These three act on views found by initViews, and before onCreateView those are null.
     */
    protected void showEventCacheButton(boolean show) {
        UIUtils.setVisibility(show, eventCacheWrapper);
    }

    protected View getEventCache() {
        return eventCacheWrapper;
    }

    protected View getCacheStub() {
        return cacheStub;
    }

    private void updateHeaderByType() {
        if (getArguments() != null) {
            // The title argument is applied first, so it is set even when the early return below
            // skips the button setup.
            String title = getArguments().getString(HEADER_TITLE_TEXT, "");
            if (!title.isEmpty()) {
                setTitle(title);
            }
        }

        // If the layout lacks any of these buttons, the header type is not applied at all.
        if (mMenuToggle == null
                || mBack == null
                || mAccept == null
                || mMapToggle == null
                || mMenuButtonContainer == null) {
            return;
        }

        // Each case sets only some views, and the rest keep their layout visibility. For example,
        // MENU_TITLE_ACCEPT_MAP does not touch the menu container or the map toggle.
        switch (getHeaderType()) {
            case MENU_TITLE_MAP:
                mMenuButtonContainer.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);

                mMapToggle.setVisibility(View.VISIBLE);
                break;
            case BACK_TITLE_ACCEPT_MAP:
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                // The accept button starts hidden for both accept types. A subclass shows it with
                // setAcceptVisibile, and the listener set here is already attached by then.
                mAccept.setVisibility(View.GONE);

                /* Add accept click listener */
                if (getOnAcceptClickListener() == null) {
                    throw new RuntimeException("Header Fragment with header type which contains accept button must override getOnAcceptClickListener method and return not null");
                }
                mAccept.setOnClickListener(getOnAcceptClickListener());
                break;
            case MENU_TITLE_ACCEPT_MAP:
                mBack.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);

                /* Add accept click listener */
                if (getOnAcceptClickListener() == null) {
                    throw new RuntimeException("Header Fragment with header type which contains accept button must override getOnAcceptClickListener method and return not null");
                }
                mAccept.setOnClickListener(getOnAcceptClickListener());
                break;
            case BACK_TITLE:
                // INVISIBLE rather than GONE keeps the map toggle's space in the header.
                mMapToggle.setVisibility(View.INVISIBLE);
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                break;
            case BACK_TITLE_MAP:
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                break;
            case EMPTY:
                // EMPTY hides the whole header bar, not just its buttons.
                mHeaderContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called first in onCreateView. Every other method that touches header views depends on these
     * lookups.
     */
    private void initViews(View rootView) {
        mTitleTextView = (TextView) rootView.findViewById(R.id.title);
        mMenuToggle = (ImageView) rootView.findViewById(R.id.menu_toggle);
        mMenuButtonContainer = (ViewGroup) rootView.findViewById(R.id.menu_button_container);
        mMapToggle = (ImageView) rootView.findViewById(R.id.map_toggle);
        mAccept = (ImageView) rootView.findViewById(R.id.accept);
        mBack = (ImageView) rootView.findViewById(R.id.back);
        mContentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        mHeaderContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
        eventCacheWrapper = rootView.findViewById(R.id.eventCacheWrapper);
        cacheStub = rootView.findViewById(R.id.stub);
    }
}
