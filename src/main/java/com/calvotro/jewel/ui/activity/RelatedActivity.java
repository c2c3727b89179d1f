/*
 * Shows a map and a list of items related to one passed-in item, ordered by distance from a
 * reference position. onCreate reads the item from the intent and uses its coordinates, or the
 * stored ones when both are zero. initView then asks for the map and requests the related items.
 * The response path computes each distance, adds markers if the map has already arrived, sorts the
 * list and refreshes the adapter. Location refresh events delivered through EventBus replace the
 * reference position, re-center the map and recompute distances on the adapter's current list. The
 * latitude, longitude and mapObject fields are shared by these paths, and mapObject is null until
 * a map callback runs and again after onDestroy.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.jewel.R;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageLocationRefresh;
import com.calvotro.jewel.models.OnRelatedResponse;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.RelatedListAdapter;
import com.calvotro.jewel.ui.utils.LocationHelper;
import com.calvotro.jewel.ui.utils.LocationHelperBase;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.views.LocalMapView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RelatedActivity extends CustomSwipeBackActivity {

    /**
     * Extra key under which start() stores the Serializable ListDataModel and onCreate reads it
     * back.
     */
    protected static String dataModelKey = "PARAM_DATA_MODEL";
    @BindView(R.id.activity_content_container)
    FrameLayout mContainer;

    @BindView(R.id.mapview)
    LocalMapView mMapView;

    @BindView(R.id.mapview_wrapper)
    ViewGroup mMapWrapper;

    @BindView(R.id.list_related)
    RecyclerView mRecyclerView;

    RelatedListAdapter adapter;

    /**
     * Reference position for all distances: the item's own coordinates, the stored position as a
     * fallback, or the latest refreshed position.
     */
    double latitude;

    double longitude;

    int guid;

    ListDataModel dataModel;

    /**
     * Set by the map callbacks. While it is null, updateDistances still computes and sorts but
     * adds no markers, so item markers appear only if the map arrived before the list.
     */
    LocalMapView.MapObject mapObject = null;

    // Sets each item's distance (km) from the current position, marks it on the map and sorts by distance
    private void updateDistances(List<ListDataModel> listDataModels){
        // A null response skips all work, including the sort.
        if (listDataModels == null)
            return;
        LocationHelperBase.LocalLatLng latLngSelf = new LocationHelperBase.LocalLatLng(
                latitude, longitude);

        for (ListDataModel model : listDataModels){
            LocationHelperBase.LocalLatLng latLng = new LocationHelperBase.LocalLatLng(
                    model.getLatitude(),
                    model.getLongitude());
            // Dividing the helper's result by 1000 turns, for example, 2500 into 2.5 before it is
            // stored on the model.
            model.setDistance(
                    LocationHelperBase
                    .calculateLineDistance(latLngSelf, latLng) / 1000.0f);

            if (mapObject != null){
                mapObject.addMarker(latLng.latitude, latLng.longitude
                , 2);
            }
        }
        // Sorts in place and nearest first. Because the adapter holds this same list, its order
        // changes too, which is why callers notify the adapter afterwards.
        Collections.sort(listDataModels, new Comparator<ListDataModel>() {
            @Override
            public int compare(ListDataModel o1, ListDataModel o2) {
                // Uses explicit comparisons, so 1.2 against 3.4 gives -1 and equal distances give
                // 0.
                if (o1.getDistance() > o2.getDistance()){
                    return 1;
                } else if (o1.getDistance() < o2.getDistance()){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Keeps the map for later marker calls, but marks and zooms to the reference position at level
     * 12 only when both coordinates are non-zero. For example, latitude 0 with longitude 10 adds
     * no marker.
     */
    private void onMapReady(LocalMapView.MapObject map){
        if (map != null){
            mapObject = map;
            if (latitude != 0
                    && longitude != 0){
                map.addMarker(latitude, longitude
                        , LocalMapView.MARKER_KIND_SELF);
                map.moveCamera(latitude, longitude, 12);
            }
        }
    }

    /**
     * Unlike onMapReady this has no zero check; its caller has already skipped a stored 0,0
     * position.
     */
    private void moveMapToLocation(int level, LocalMapView.MapObject map){
        if (map != null){
            mapObject = map;
            mapObject.addMarker(latitude, longitude, LocalMapView.MARKER_KIND_SELF);
            mapObject.moveCamera(latitude, longitude, level);
        }
    }

    private void initView(){
        adapter = new RelatedListAdapter(this);
        LocationHelperBase.isGooglePlayServicesAvailable(this);
        // The callback stores the map in mapObject, which decides whether updateDistances can add
        // markers.
        mMapView.getMap(map -> onMapReady(map));
        // The related list is requested by the item's guid as a string. Distances are computed
        // against whatever latitude and longitude hold when the response is handled.
        Presenter.getRelatedNews(RelatedActivity.this
                , String.valueOf(guid), new OnRelatedResponse() {
            @Override
            public void onResponse(List<ListDataModel> listDataModels) {
                updateDistances(listDataModels);
                adapter.setDataList(listDataModels);
                adapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        // Reads the toolbar, so it depends on setupToolbar having run earlier in onCreate.
        setupCloseButton();
    }

    private void setupCloseButton(){
        ImageView closeTagImage = (ImageView) toolbar.findViewById(
                R.id.swipe_close_tag_image);
        FrameLayout menuLayout = (FrameLayout) toolbar.findViewById(
                R.id.swipe_menu_layout);

        closeTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        closeTagImage.setImageResource(R.drawable.toolbar_back);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.logo_jewel);
        // The logo is added centered into the toolbar's menu area.
        menuLayout.addView(imageView, layoutParams);
    }

    public static void start(Context context, ListDataModel dataModel){
        Intent intent = new Intent(context, RelatedActivity.class);
        intent.putExtra(dataModelKey, dataModel);
        context.startActivity(intent);
    }

    @Override
    protected void requestLocation() {
        // Starts location updates through the LocationHelper instance for this context.
        LocationHelper.getInstance(this).startLocation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related);
        ButterKnife.bind(this);
        // Registered before prepareLocation, so the refresh handler guards against an adapter that
        // initView has not built yet.
        EventBus.getDefault().register(this);
        prepareLocation();
        // Without the extra this is null and the next line throws a NullPointerException.
        dataModel = (ListDataModel) getIntent().getSerializableExtra(dataModelKey);
        latitude = dataModel.getLatitude();
        longitude = dataModel.getLongitude();
        guid = dataModel.getGuid();
        // The map view receives the saved state before initView asks it for the map.
        mMapView.onCreate(savedInstanceState);
        // Fall back to the last stored position when the item has no coordinates
        if (latitude == 0 && longitude == 0){
            // Only the stored latitude is checked for null before both stored strings are parsed
            // with Double.valueOf.
            if (SharedPreferencesHelper.getLatitude(this) != null){
                latitude = Double.valueOf(SharedPreferencesHelper.getLatitude(this));
                longitude = Double.valueOf(SharedPreferencesHelper.getLongitude(this));
            }
        }

        // Must come before initView, because setupCloseButton looks up views inside the toolbar.
        setupToolbar();

        initView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mMapView.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clearing the map reference stops later updateDistances calls from adding markers.
        mapObject = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageLocationRefresh messageLocationRefresh){
        // A stored position of exactly 0,0 is ignored, so the current reference position and the
        // map stay as they are.
        if (SharedPreferencesHelper.getLatitude(this) != null){
            double storedLatitude = Double.valueOf(SharedPreferencesHelper.getLatitude(this));
            double storedLongitude = Double.valueOf(SharedPreferencesHelper.getLongitude(this));
            if (storedLatitude == 0
                    && storedLongitude == 0)
                return;
            latitude = storedLatitude;
            longitude = storedLongitude;
            if (mMapView != null){
                // Re-centers at zoom 12 on the new position, then recomputes and re-sorts the
                // shown list. The full notify is needed because the order may have changed.
                mMapView.getMap(map -> moveMapToLocation(12, map));
                if (adapter != null) {
                    updateDistances(adapter.getDataList());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The map view's pause is driven from onStop and paired with onResume.
        mMapView.onPause();
    }
}
