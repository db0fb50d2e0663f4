/*
 * Base for the app's fragments. It holds the host activity from attach until detach and keeps the
 * instance across configuration changes. Subclasses get two ways to run work: on the host's UI
 * thread while added, or on one background thread shared by every fragment of this type. The
 * events service is reached through the host, which must be a MainActivity.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BaseFragment extends Fragment {
    /**
     * Static, so all subclasses share one thread. Tasks run one after another in submission order,
     * and a long task delays every other.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    protected Activity mActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    /**
     * Posts the task only while the fragment is added; otherwise it is dropped without running.
     * The activity is read once, as the UI thread clears it on detach.
     */
    protected void runOnUiThread(Runnable runnable) {
        final Activity activity = mActivity;
        if (isAdded() && activity != null) {
            synchronized (activity) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    protected void runOnWorkerThread(Runnable runnable) {
        executor.execute(runnable);
    }

    public EventsService getEventsService() {
        // Returns null when detached. When attached, the cast throws if the host is not a
        // MainActivity.
        return mActivity != null ? ((MainActivity) mActivity).getEventsService() : null;
    }

    protected Analytics getAnalytics() {
        return WialonApp.getAnalytics(getActivity());
    }
}
