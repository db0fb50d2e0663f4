/*
 * Abstract contract for map screens, built on the header base and the SessionHandler interface.
 * Subclasses must draw and clear events, center the camera on units, events or coordinates, and
 * set map padding. They also toggle unit icons, unit names, geofences and grouping, manage the
 * timeline event popup and set up the map layer. This class defines no behaviour of its own, so
 * each subclass decides how these calls act.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.SessionHandler;

public abstract class BaseMapFragment extends BaseHeaderFragment implements SessionHandler {
    public abstract void drawEvent(Event event);

    public abstract void updateActiveUnit();

    public abstract void centerOnUnit(long unitID);

    public abstract void centerOnUnit(LatLng latLng, boolean animate);

    public abstract void centerOnEvent(PopupEventEntity event);

    public abstract void groupUnitsOnMap(boolean group);

    public abstract void addTimelineEvent(PopupEventEntity event, int type, OnAttachEventListener listener);

    public abstract void removeTimelineEvent(boolean animate, int delayTime);

    public abstract void showTimelineEvent();

    public abstract void hideTimelineEvent();

    public abstract void changeTimelineVisibilityStatus(boolean isTimelineEnabled);

    public abstract void clearMapResources();

    public abstract void changeUnitIconsVisibilityOnMap(boolean isIconsHidden);

    public abstract void changeUnitNamesVisibilityOnMap(boolean isNamesHidden);

    public abstract void changeGeofencesVisibility(boolean isGeofencesHidden);

    public abstract void setMenuButtonVisibility(boolean isShow);

    public abstract void centerMap(double lat, double lon);

    public abstract void centerMapWithMarkerPadding(double lat, double lon);

    /**
     * Padding arguments here and in setMapPadding come in left, top, right, bottom order.
     */
    public abstract void centerMapWithCustomPadding(double lat, double lon, int left, int top, int right, int bottom);

    public abstract void setMapPadding(int left, int top, int right, int bottom, boolean isAnimated);

    public abstract boolean isCenterOnAllUnitsMode();

    public abstract void clearEventsOnMap();

    public abstract void initMapLayer(int nightThreshold);
}
