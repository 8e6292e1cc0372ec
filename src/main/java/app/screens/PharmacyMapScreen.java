/*
 * Shows pharmacy stores either as list rows or as pins on a map, with a segmented selector that
 * slides between the two views. loadScreen reads the store list, sets up the map asynchronously
 * and wires the selector. showMap and showList share slideListener and the mapShown and animating
 * flags, so only one transition runs at a time. Tapping a pin recolors it and builds a card from
 * another form screen into detailLayout at the bottom of mapContainer; the card's select button
 * submits the chosen store. Lifecycle overrides forward pause, resume, low memory and detach to
 * the map view, and hide or restore the card.
 */
package app.screens;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.PlaceholderView;
import com.gardafen.members.sdk.views.RetryButton;
import com.gardafen.members.sdk.views.SegmentedControlView;
import com.gardafen.members.sdk.views.TextFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.ui.AppUtils;
import app.ui.LocationPermissionHandler;
import messages.PharmacySelection;
import form.ViewIds;
import api.ErrorResult;
import api.ResponseEvent;
import app.ui.JsonMapper;
import events.ActivityKey;
import events.ActivityType;

public final class PharmacyMapScreen extends DropDownView {

    /**
     * Stores drawn as pins and used as list items; replaced in loadScreen when the screen data
     * carries a list. A store with lat or lng at -1.0 gets no pin and is left out of the camera
     * bounds.
     */
    private ArrayList<PharmacyStore> pharmacies         = new ArrayList<>();
    /**
     * Controller for the card of the last tapped pin; replaced on each tap and told of layout
     * changes in onLayoutChanged.
     */
    private PharmacyResultController detailFragment;
    private FrameLayout              mapContainer;
    /**
     * Card view added to the bottom of mapContainer; replaced on each pin tap and detached by
     * removeDetailLayout.
     */
    private DrawableLinearLayout     detailLayout;
    /**
     * Shared by updateDetailLayoutParams and the grow animation in the marker click handler, which
     * writes its height on every frame.
     */
    private FrameLayout.LayoutParams detailLayoutParams;
    private TextFieldView            pharmacyMapView;
    private GoogleMap                googleMap;
    /**
     * Zoom for the fixed first camera move in onMapReady, before fitMapToPharmacies fits the
     * camera to the pins.
     */
    private int                      defaultZoom        = 15;
    /**
     * True while the map is the visible view; set at load when a map is set up, and flipped only
     * at the end of the slide animations.
     */
    private boolean                  mapShown;
    /**
     * Set from the start to the end of a slide, so showMap and showList ignore calls made
     * mid-transition.
     */
    private boolean                  animating;
    /**
     * Select button of the current card; kept so back presses can reset it and responses or errors
     * can destroy it.
     */
    private RetryButton              detailCard;
    /**
     * A fast downward fling dismisses the detail card
     */
    private GestureDetector          gestureDetector    = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Converts the vertical speed from pixels to density-independent units, where positive
            // means downward. E.g. at density 3.0, 1800 px/s gives 600, above 500, so the card
            // hides and is removed.
            final float flingSpeed = velocityY / GardafenSdk.displayDensity;
            final int   FLING_THRESH = 500;
            if (flingSpeed > FLING_THRESH) {
                hideDetailCard(true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the touch listener claim the down event, so the card keeps
            // getting the rest of the gesture and a fling can be detected.
            return true;
        }
    });
    private ValueAnimator.AnimatorUpdateListener slideListener  = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Drives both slides: showMap animates the value from -width to 0 and showList from 0
            // to -width, and the map's horizontal offset follows it.
            pharmacyMapView.setTranslationX((Float) animation.getAnimatedValue());
            // map view slides horizontally. Other rows slide in right side of screen
            final float delta   = container.getWidth() + (Float) animation.getAnimatedValue();
            // indexOfChild gives -1 to count-1, so index is always within range; if the map is not a
            // child, every child is shifted.
            int index           = container.indexOfChild(pharmacyMapView) + 1;
            if (index <= container.getChildCount())
                for(; index< container.getChildCount(); index++) {
                    final View row  = container.getChildAt(index);
                    row.setTranslationX(delta);
                }
        }
    };
    /* private methods */
    private void measureDetailLayout() {
        if (detailLayout == null || mapContainer == null)
            return;

        // The card is measured at exactly the container's width with free height, so
        // getMeasuredHeight gives the height the grow animation ends at.
        final int width = View.MeasureSpec.makeMeasureSpec(mapContainer.getWidth(), View.MeasureSpec.EXACTLY);
        detailLayout.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private void moveRowsOffscreen(){
        // Runs before each slide: it shifts every row after the map up over the map's area and one
        // screen width to the right, and slideListener then sets their horizontal offset on each
        // frame. E.g. margins of 16 and 16 and a map height of 600 give -632.
        final LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) pharmacyMapView.getLayoutParams();
        // offset should be map height + top margin + bottom margin
        final float offset  = -(layoutParam.topMargin + pharmacyMapView.getHeight() + layoutParam.bottomMargin);
        int index           = container.indexOfChild(pharmacyMapView) + 1;
        if (index > container.getChildCount())
            return;

        for(; index< container.getChildCount(); index++) {
            final View row  = container.getChildAt(index);
            row.setTranslationY(offset);
            row.setTranslationX(container.getWidth());
        }
    }

    private void removeDetailLayout() {
        // Takes the card out of mapContainer only if it is still a child there; the field keeps
        // its value until the next tap replaces it.
        if (detailLayout != null) {
            final int index = mapContainer.indexOfChild(detailLayout);
            if (index != -1)
                mapContainer.removeViewAt(index);
        }
    }

    private void updateDetailLayoutParams() {
        if (detailLayout == null)
            return;

        // A fresh params object each time, so any height set by the grow animation goes back to
        // WRAP_CONTENT; the gravity pins the card to the bottom of the frame.
        detailLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        detailLayoutParams.gravity = Gravity.BOTTOM;
        detailLayout.setLayoutParams(detailLayoutParams);
    }

    private void fitMapToPharmacies() {
        if (googleMap == null)
            return;
        // Starts with inverted extremes so the first usable store sets all four; the min and max
        // feed the midpoint below.
        double  minLat  = 90.0;
        double  minLng  = 180;
        double  maxLat  = -90.0;
        double  maxLng  = -180.0;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int index = 0; index < pharmacies.size(); index++) {
            final    PharmacyStore store = pharmacies.get(index);
            // A store with either coordinate at -1.0 widens neither the bounds nor the min and
            // max.
            if (store.lat == -1.0 || store.lng == -1.0)
                continue;

            final LatLng place = new LatLng(store.lat, store.lng);
            builder.include(place);
            if (store.lat < minLat)
                minLat = store.lat;
            if (store.lng < minLng)
                minLng = store.lng;
            if (store.lat > maxLat)
                maxLat = store.lat;
            if (store.lng > maxLng)
                maxLng = store.lng;
        }
        // Adds two points 0.00625 degrees either side of the midpoint, so the bounds span at least
        // 0.0125 degrees each way and a single store cannot give zero-size bounds. E.g. stores at
        // (10.0, 20.0) and (10.02, 20.04) give midpoint (10.01, 20.02) and extra points (10.00375,
        // 20.01375) and (10.01625, 20.02625), which already lie inside the span.
        if (pharmacies.size() > 0) {
            final double midLat = (maxLat + minLat) / 2.0;
            final double midLng = (maxLng + minLng) / 2.0;
            builder.include(new LatLng(midLat - 0.00625, midLng - 0.00625));
            builder.include(new LatLng(midLat + 0.00625, midLng + 0.00625));
        }
        // With no stores the builder is empty and build() throws IllegalStateException, which is
        // caught below. The padding is 42.5 dp in pixels, e.g. 85 at density 2.0.
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Math.round(42.5F * GardafenSdk.displayDensity)));
        }
        catch (IllegalStateException e) {
            // camera stays where it is
        }
    }

    private void resetDetailTranslation() {
        // Brings back a card that hideDetailCard(false) slid down but left attached; a GONE card,
        // as while the list shows, is left alone.
        if (detailLayout != null && detailLayout.getVisibility() != View.GONE)
            detailLayout.setTranslationY(0F);
    }

    private void showMap() {
        // Ignored mid-slide, when the map already shows, or when no map was set up.
        if (animating || mapShown || pharmacyMapView == null)
            return;

        // The my-location layer is turned on only with fine location permission; showList and
        // onScreenLeave turn it off again.
        if (LocationPermissionHandler.hasFineLocationPermission(activity) && googleMap != null)
            googleMap.setMyLocationEnabled(true);
        pharmacyMapView.setVisibility(View.VISIBLE);
        moveRowsOffscreen();
        final ValueAnimator animator = ValueAnimator.ofFloat(-container.getWidth(), 0F);
        animator.setDuration(250);
        animator.addUpdateListener(slideListener);
        animator.start();
        animating   = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mapShown    = true;
                animating   = false;
                // Once the map fills the screen, list rows and placeholders are hidden rather than
                // removed, so showList can make them visible again without rebuilding them.
                for(int index=0; index< container.getChildCount(); index++) {
                    final View row = container.getChildAt(index);
                    if (!(row instanceof TableRow) && !(row instanceof PlaceholderView))
                        continue;
                    row.setVisibility(View.GONE);
                }
                footerView.setVisibility(View.GONE);
                // A card left from an earlier pin tap reappears with the map.
                if (detailLayout != null) {
                    detailLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    private void moveCameraToMarker(final Marker marker) {
        // Zooms in to at least 14 but never zooms out: a current zoom of 16 stays 16, and 10
        // becomes 14.
        final float currentZoom = googleMap.getCameraPosition().zoom;
        final float newZoom     = (currentZoom > 14F) ? currentZoom : 14F;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), newZoom));
    }

    private void hideDetailCard(final boolean removeAfter) {
        // Nothing to do when no card exists or when it is hidden along with the list.
        if (detailLayout == null || detailLayout.getVisibility() == View.GONE)
            return;
        // Slides the card down by its measured height over 250 ms. With removeAfter true, as after
        // a fling, it is also detached at the end; otherwise it stays for resetDetailTranslation.
        final ValueAnimator animator = ValueAnimator.ofFloat(0F, detailLayout.getMeasuredHeight());
        animator.setDuration(250);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                detailLayout.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (removeAfter)
                    removeDetailLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void showList() {
        // Mirrors the guard in showMap: ignored mid-slide, when the list already shows, or when
        // there is no map.
        if (animating || !mapShown || pharmacyMapView == null)
            return;
        if (LocationPermissionHandler.hasFineLocationPermission(activity) && googleMap != null)
            googleMap.setMyLocationEnabled(false);
        // The card is hidden at once so it does not slide with the list; showMap shows it again
        // when its slide ends.
        if (detailLayout != null)
            detailLayout.setVisibility(View.GONE);
        /* keep the map's height fixed while it slides out */
        pharmacyMapView.getLayoutParams().height = pharmacyMapView.getHeight();
        // fill the list the first time it is shown
        if (items.size() == 0) {
            // From here on, items refers to the same list object as pharmacies.
            items       = pharmacies;
            buildRows();
            refreshList();
        }
        else {
            // Rows hidden at the end of showMap are made visible before they slide back in.
            for(int index=0; index< container.getChildCount(); index++) {
                final View row = container.getChildAt(index);
                if (!(row instanceof TableRow) && !(row instanceof PlaceholderView))
                    continue;
                row.setVisibility(View.VISIBLE);
            }
        }
        moveRowsOffscreen();
        final ValueAnimator animator = ValueAnimator.ofFloat(0F, -container.getWidth());
        animator.setDuration(250);
        animator.addUpdateListener(slideListener);
        animator.start();
        animating   = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mapShown    = false;
                animating   = false;
                // Clears both translations on the rows after the map so the list sits in its
                // normal layout position, then hides the map and shows the footer that showMap
                // hid.
                int index   = container.indexOfChild(pharmacyMapView) + 1;
                if (index <= container.getChildCount())
                    for(; index< container.getChildCount(); index++) {
                        final View row  = container.getChildAt(index);
                        row.setTranslationY(0);
                        row.setTranslationX(0);
                    }
                pharmacyMapView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    /* extends */
    @Override
    public boolean onBackPressed() {
        // The card is reset on every back press; it is destroyed and cleared only when
        // super.onBackPressed returns false.
        final boolean listIsIntact   = super.onBackPressed();
        if (detailCard != null) {
            detailCard.reset();
            if (!listIsIntact) {
                detailCard.destroy();
                detailCard  = null;
            }
        }
        return listIsIntact;
    }

    @Override
    public void onActivityEvent(final ActivityType type, final HashMap<ActivityKey, Object> map) {
        super.onActivityEvent(type, map);
        // On any activity event, the my-location layer is turned back on only while the map is the
        // visible view, and a slid-down card is restored.
        if (mapShown && LocationPermissionHandler.hasFineLocationPermission(activity) && googleMap != null)
            googleMap.setMyLocationEnabled(true);
        resetDetailTranslation();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        // The card slides out but stays attached, so onActivityEvent and onScreenRevealed can
        // restore it by resetting its translation.
        hideDetailCard(false);
    }

    @Override
    public void onScreenLeave() {
        super.onScreenLeave();
        // Turns the my-location layer off while the screen is away; onActivityEvent turns it back
        // on if the map still shows.
        if (LocationPermissionHandler.hasFineLocationPermission(activity) && googleMap != null)
            googleMap.setMyLocationEnabled(false);
        hideDetailCard(false);
    }

    @Override
    public void onRequestError(ErrorResult error) {
        // The card's button is destroyed before the base class handles the error, and the field is
        // cleared so later back presses skip it.
        if (detailCard != null) {
            detailCard.destroy();
            detailCard  = null;
        }
        super.onRequestError(error);
    }

    @Override
    public void onResponse(final ResponseEvent response) {
        if (detailCard != null) {
            detailCard.destroy();
            detailCard  = null;
        }
        // Unless monitoring is blocked, a response turns the location monitor on; the map's
        // my-location layer is turned off before the base class handles the response.
        if (!AppUtils.isLocationMonitoringBlocked())
            activity.locationMonitor.setEnabled(true);
        if (LocationPermissionHandler.hasFineLocationPermission(activity) && googleMap != null)
            googleMap.setMyLocationEnabled(false);
        super.onResponse(response);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lifecycle calls are forwarded to pharmacyMapView, matching the onCreate and onResume
        // calls made in loadScreen; the field is null when no map was set up.
        if (pharmacyMapView != null)
            pharmacyMapView.onDestroy();
    }

    @Override
    public void onScreenLowMemory() {
        super.onScreenLowMemory();
        if (pharmacyMapView != null)
            pharmacyMapView.onLowMemory();
    }

    @Override
    public void loadScreen(FormScreen screen) {
        // Read before super.loadScreen, so pharmacies holds this screen's list from then on;
        // without the key, the previous list is kept, which is empty on first load.
        final Object    pharmaciesData = screen.data.get("pharmacies_list_data");
        if (pharmaciesData != null)
            pharmacies  = (ArrayList<PharmacyStore>) pharmaciesData;

        super.loadScreen(screen);
        final View viewSelector = fieldViews.get("viewSelector");
        final View v            = fieldViews.get("pharmacyMap");
        // The map path needs the pharmacyMap field to be a TextFieldView and both map checks to
        // pass; otherwise the else branch shows only the list.
        if ((v instanceof TextFieldView) && AppUtils.isMapEnabled() && AppUtils.isMapAvailable(activity)) {
            // The map is the starting view, so mapShown is set before any slide, and the rows are
            // built only when showList first runs.
            mapShown            = true;
            pharmacyMapView     = (TextFieldView) v;
            pharmacyMapView.onCreate(null);
            pharmacyMapView.onResume();
            final PharmacyMapScreen self    = this;
            // The callback runs later, once the map is ready; until then googleMap is null and the
            // null checks elsewhere skip map calls.
            pharmacyMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap  = map;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if (LocationPermissionHandler.hasFineLocationPermission(activity)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    // Fixed starting camera at defaultZoom; it remains only if fitMapToPharmacies
                    // cannot build bounds, as when no store has a usable position.
                    final LatLng curLoc                 = new LatLng(40.748368, -73.985809);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curLoc, defaultZoom));
                    // Clears earlier pins before the current stores are added, so each store's
                    // marker field refers to a pin on this map.
                    googleMap.clear();
                    // add pharmacies
                    for (int index = 0; index < pharmacies.size(); index++) {
                        final PharmacyStore s = pharmacies.get(index);
                        // As in the bounds, a store with either coordinate at -1.0 is skipped
                        // here.
                        if (s.lat == -1.0 || s.lng == -1.0)
                            continue;

                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(s.lat, s.lng));
                        // pharmacy_id is given to the marker options; for stores whose marker
                        // field is null, the click handler compares it with marker.getTitle().
                        markerOptions.title(s.pharmacy_id);
                        s.marker = googleMap.addMarker(markerOptions);
                    }
                    fitMapToPharmacies();
                    // marker click handler
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            activity.hideKeyboard();
                            PharmacyStore selectedStore = null;
                            // reset all pins to default color
                            for(PharmacyStore store: pharmacies) {
                                if (store.marker != null) {
                                    store.marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                    if (store.marker.equals(marker))
                                        selectedStore                       = store;
                                }
                                else {
                                    if (store.pharmacy_id.equals(marker.getTitle())) {
                                        marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                        selectedStore   = store;
                                    }
                                }
                            }
                            // move camera and recolor marker
                            moveCameraToMarker(marker);
                            // The tapped pin is recolored by a hue in degrees chosen from the
                            // screen's barColor: 120 for green, 260 for purple, 180 otherwise.
                            if (formScreen.barColor.equals("green"))
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(120F));
                            else if (formScreen.barColor.equals("purple"))
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260F));
                            else
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(180F));
                            // Without a matching store or a FrameLayout root, the camera and color
                            // still change but no card is shown.
                            if (selectedStore == null || mapContainer == null)
                                return true;
                            // replace the detail pane
                            removeDetailLayout();
                            detailLayout    = new DrawableLinearLayout(activity);
                            detailLayout.setOrientation(LinearLayout.VERTICAL);
                            detailLayout.setBackgroundColor(0xFFFFFFFF);
                            updateDetailLayoutParams();
                            // Touches on the card go to gestureDetector, whose fling check can
                            // dismiss it.
                            detailLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return gestureDetector.onTouchEvent(event);
                                }
                            });
                            // The card's content comes from the PharmacyMapDetail form screen,
                            // with the tapped store put under pharmacy_data.
                            final FormScreen newFormScreen  = GardafenSdk.eventBus.getScreenByName("PharmacyMapDetail");
                            newFormScreen.data.put("pharmacy_data", selectedStore);
                            final JSONObject rawData        = selectedStore.rawData;
                            detailFragment  = new PharmacyResultController();
                            detailFragment.activity     = activity;
                            detailFragment.attach(activity);
                            // The card view becomes the controller's container before loadScreen
                            // runs on the detail screen.
                            detailFragment.container = detailLayout;
                            detailFragment.loadScreen(newFormScreen);
                            // Measured before being added, so getMeasuredHeight holds the end
                            // height of the grow animation.
                            measureDetailLayout();
                            mapContainer.addView(detailLayout);
                            // Grows the card's height from 0 to its measured height over 250 ms;
                            // the overshoot interpolator runs briefly past the end value and then
                            // settles, e.g. a 400 px card goes a little above 400 before ending at
                            // 400.
                            final ValueAnimator animator = ValueAnimator.ofFloat(0F, detailLayout.getMeasuredHeight());
                            animator.setDuration(250);
                            animator.setInterpolator(new OvershootInterpolator(0.75F));
                            animator.start();
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    detailLayoutParams.height       = Math.round((Float) animation.getAnimatedValue());
                                    detailLayout.setLayoutParams(detailLayoutParams);
                                }
                            });
                            // Only a card with a select button gets a submit action, which uses
                            // the store's raw JSON captured above.
                            if (detailFragment.selectButton != null) {
                                detailCard                              = detailFragment.selectButton;
                                detailFragment.selectButton.getField().clickActionListener = new ClickActionListener() {
                                    @Override
                                    public void onClick(final FormField field) {
                                        final PharmacySelection selection = new PharmacySelection(rawData, self);
                                        // selectedRow is set to a new row carrying the selection
                                        // under ViewIds.rowSelection.
                                        selectedRow         = new TableRow(activity);
                                        selectedRow.setTag(ViewIds.rowSelection, selection);
                                        try {
                                            // If toMap throws, selectedData stays cleared and
                                            // submit still runs.
                                            selectedData.clear();
                                            selectedData.putAll(JsonMapper.toMap(selection.rawData));
                                        }
                                        catch (Exception e) {
                                        }
                                        try {
                                            // action.data is replaced before put, so if put
                                            // throws, the action is sent with an empty object.
                                            formScreen.action.data    = new JSONObject();
                                            formScreen.action.data.put("selectedData", selection.rawData);
                                        }
                                        catch (Exception e) {
                                        }
                                        // submit runs in every case, after both steps above,
                                        // whether or not either threw.
                                        submit();
                                    }
                                };
                            }
                            return true;
                        }
                    });
                }
            });
        }
        else {
            // List-only path: the rows are built at once, and the selector is hidden because there
            // is no map to switch to.
            items       = pharmacies;
            buildRows();
            refreshList();
            if (viewSelector != null)
                viewSelector.setVisibility(View.GONE);
        }
        if (viewSelector != null && (viewSelector instanceof SegmentedControlView)) {
            final SegmentedControlView viewToggle   = (SegmentedControlView) viewSelector;
            // "MAP" slides to the map, any other non-null value slides to the list, and a null
            // value is ignored.
            viewToggle.setOnSelectionChangeListener(new SegmentedControlView.SelectionListener() {
                @Override
                public void onSelectionChanged() {
                    if (viewToggle.getFieldValue() == null)
                        return;
                    if (viewToggle.getFieldValue().equals("MAP"))
                        showMap();
                    else
                        showList();
                }
            });
        }
        // Pin taps show a card only when the root view is a FrameLayout, since the card is added
        // to mapContainer.
        if (rootView != null && (rootView instanceof FrameLayout))
            mapContainer    = (FrameLayout) rootView;
        /* in these modes only the list is shown */
        if (GardafenSdk.isVoiceAssistantEnabled() || GardafenSdk.isAnalyticsReady) {
            // showList acts only when a map was set up and is showing; on the list-only path the
            // rows already exist.
            if (viewSelector != null)
                viewSelector.setVisibility(View.GONE);
            showList();
            if (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady) {
                // set accessibility focus on first table row
                final View  row    = kotlin.sequences.SequencesKt.firstOrNull(androidx.core.view.ViewGroupKt.getChildren(container),
                        (kotlin.jvm.functions.Function1<View, Boolean>) view -> view instanceof TableRow);
                // Focus goes to the first TableRow child of container after 600 ms, and only when
                // the voice assistant is on and analytics is not ready.
                if (row != null)
                    row.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 600);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pharmacyMapView != null)
            pharmacyMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pharmacyMapView != null)
            pharmacyMapView.onResume();
    }

    @Override
    public void updateFooter() {
        // The footer shows only with the list; the slide handlers set it the same way when they
        // end.
        if (mapShown)
            footerView.setVisibility(View.GONE);
        else
            footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScreenRevealed() {
        super.onScreenRevealed();
        resetDetailTranslation();
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        if (detailFragment != null)
            detailFragment.onLayoutChanged();
        // Rebuilds the card's params and remeasures it, so its width follows the container's new
        // width.
        updateDetailLayoutParams();
        measureDetailLayout();
    }
    /* list footer */
    @Override
    public String getFooterActionTitle() {
        return GardafenSdk.baseHelper.getLocalizedString("Add a pharmacy manually");
    }

    @Override
    public String getFooterTitle() {
        return GardafenSdk.baseHelper.getLocalizedString("Don't see the one you want?");
    }

    @Override
    public boolean hasMoreItems() {
        // More items exist when the store count exceeds visibleLimit; e.g. 25 stores against a
        // limit of 20 gives true.
        return pharmacies.size() > visibleLimit;
    }
}
