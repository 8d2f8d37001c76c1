package com.garrevan.driver.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.garrevan.driver.R;
import com.garrevan.driver.adapter.MapsListAdapter;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：工厂地图
 */
public class FactoryMapsActivity extends BaseActivity implements AMap.InfoWindowAdapter{

    /**
     * This holds the list rows and marker data, shared with the adapter. Its order defines the row
     * index.
     */
    private List<Map<String, String>> listMaps = new ArrayList<>();
    private List<Marker> listMarker = new ArrayList<>();
    private LatLngBounds.Builder builder;
    private AMap aMap;
    private MapsListAdapter adapter;
    /*===============================视图==============================*/
    private ListView lvData;//列表
    private MapView mapView;
    /*===============================类===============================*/
    private static int mapSize = 12;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_maps);
        mapView = (MapView) findViewById(R.id.factory_maps);
        // This runs before init(), which calls getMap and adds the markers.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        activity = this;
        init();
    }

    /**
     * 功能：初始化视图
     */
    private void init() {
        lvData = (ListView) findViewById(R.id.maps_lv_data);
        tvTitle.setText(getResources().getString(R.string.factory_maps));
        aMap = mapView.getMap();
        adapter = new MapsListAdapter(activity, listMaps);
        lvData.setAdapter(adapter);
        register();
    }


    /**
     * 功能：注册地图和列表的数据
     */
    private void register() {
        Map<String, String> mapItem01 = new HashMap<>();
        Map<String, String> mapItem02 = new HashMap<>();
        Map<String, String> mapItem03 = new HashMap<>();
        Map<String, String> mapItem04 = new HashMap<>();
        Map<String, String> mapItem05 = new HashMap<>();
        Map<String, String> mapItem06 = new HashMap<>();
        Map<String, String> mapItem07 = new HashMap<>();
        Map<String, String> mapItem08 = new HashMap<>();
        Map<String, String> mapItem09 = new HashMap<>();
        Map<String, String> mapItem10 = new HashMap<>();
        Map<String, String> mapItem11 = new HashMap<>();

        // Coordinates are stored as strings and parsed back to doubles when the markers are built.
        mapItem01.put("lon", "104.508819");
        mapItem02.put("lon", "104.50559");
        mapItem03.put("lon", "104.505386");
        mapItem04.put("lon", "104.503251");
        mapItem05.put("lon", "104.506046");
        mapItem06.put("lon", "104.511195");
        mapItem07.put("lon", "104.518405");
        mapItem08.put("lon", "104.489813");
        mapItem09.put("lon", "104.507515");
        mapItem10.put("lon", "104.491551");
        mapItem11.put("lon", "104.490532");

        mapItem01.put("lat", "29.72089");
        mapItem02.put("lat", "29.732219");
        mapItem03.put("lat", "29.727692");
        mapItem04.put("lat", "29.724673");
        mapItem05.put("lat", "29.724794");
        mapItem06.put("lat", "29.735387");
        mapItem07.put("lat", "29.73358");
        mapItem08.put("lat", "29.723741");
        mapItem09.put("lat", "29.742486");
        mapItem10.put("lat", "29.718225");
        mapItem11.put("lat", "29.725903");


        mapItem01.put("name", "南大门");
        mapItem02.put("name", "北大门");
        mapItem03.put("name", "1、2号计量点（原料）");
        mapItem04.put("name", "3号计量点（球团）");
        mapItem05.put("name", "4号计量点（烧结）");
        mapItem06.put("name", "5、6号计量点（制氧）");
        mapItem07.put("name", "东区地磅计量点");
        mapItem08.put("name", "十一万地磅");
        mapItem09.put("name", "火车站计量点");
        mapItem10.put("name", "义勒库计量点");
        mapItem11.put("name", "318计量点");

        mapItem01.put("address", "示例省示例市示例县示例镇甲路1号");
        mapItem02.put("address", "示例省示例市示例县示例镇乙路2号");
        mapItem03.put("address", "示例省示例市示例县示例镇丙路3号");
        mapItem04.put("address", "示例省示例市示例县示例镇丙路3号");
        mapItem05.put("address", "示例省示例市示例县示例镇丙路3号");
        mapItem06.put("address", "示例省示例市示例县示例镇丁路4号");
        mapItem07.put("address", "示例省示例市示例县示例镇戊路5号");
        mapItem08.put("address", "示例省示例市示例县示例镇己路6号");
        mapItem09.put("address", "示例省示例市示例县示例镇庚路7号");
        mapItem10.put("address", "示例省示例市示例县示例镇辛路8号");
        mapItem11.put("address", "示例省示例市示例县示例镇壬路9号");


        listMaps.add(mapItem01);
        listMaps.add(mapItem02);
        listMaps.add(mapItem03);
        listMaps.add(mapItem04);
        listMaps.add(mapItem05);
        listMaps.add(mapItem06);
        listMaps.add(mapItem07);
        listMaps.add(mapItem08);
        listMaps.add(mapItem09);
        listMaps.add(mapItem10);
        listMaps.add(mapItem11);
        // The adapter shares listMaps, so the list is refreshed only after all eleven entries are
        // added.
        adapter.notifyDataSetChanged();

        builder = new LatLngBounds.Builder();
        for (Map<String, String> mapItem : listMaps) {
            LatLng latLng = new LatLng(MapUtils.getDouble(mapItem, "lat"), MapUtils.getDouble(mapItem, "lon"));
            Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_map)))
                    .title(MapUtils.getString(mapItem, "name"))
                    .snippet(MapUtils.getString(mapItem, "address")).draggable(true));
            builder.include(latLng);
            // listMarker is filled in the same order as listMaps, so a list row position is also
            // the index of its marker. Reordering either list breaks the click mapping below.
            listMarker.add(marker);
        }

        AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning false leaves the map's default marker-click handling in place, in
                // addition to opening the info window here.
                return false;
            }
        };
        aMap.setOnMarkerClickListener(markerClickListener);
        // This activity supplies the info window layout for every marker.
        aMap.setInfoWindowAdapter(this);

        //点击列表时
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position <= listMaps.size()){
                    LatLng latLng = listMarker.get(position).getPosition();
                    // Centring 0.006° of latitude north of the marker (about 0.006 × 111 km ≈ 670
                    // m) puts the marker below the screen centre, so the info window drawn above
                    // it stays in view.
                    LatLng showLatLng = new LatLng(latLng.latitude + 0.006, latLng.longitude);
                    // Keeps the current zoom and sets bearing 0 and tilt 30 on every list click,
                    // so any earlier rotation of the map is reset.
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(showLatLng, aMap.getCameraPosition().zoom, 0.0f, 30.0f)));
                    listMarker.get(position).showInfoWindow();
                }
            }
        });
        //延迟调整地图画面
        Handler handler = new Handler();
        // The fit-to-bounds move runs 50 ms after setup instead of immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The bounds cover all eleven points included above. mapSize is the padding around
                // them when fitting every marker on screen.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapSize));
            }
        } , 50);

    }

    /**
     * 监听amap地图中点击infoWindow时,infoWindow的渲染
     */
    private void render(final Marker marker, View view) {
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        final EditText etAddress = (EditText)view.findViewById(R.id.maps_item_et_address);
        // This local tvTitle shadows the activity's title view inside render.
        final TextView tvTitle = (TextView) view.findViewById(R.id.maps_item_title);
        final TextView tvSnippet = (TextView) view.findViewById(R.id.maps_item_info);
        final TextView tvGPS = (TextView) view.findViewById(R.id.maps_item_tv_gps);
        final TextView tvBus = (TextView) view.findViewById(R.id.maps_item_tv_bus);
        final TextView tvCar = (TextView) view.findViewById(R.id.maps_item_tv_car);
        final TextView tvDest = (TextView) view.findViewById(R.id.maps_item_dest);
        final TextView tvDepa = (TextView) view.findViewById(R.id.maps_item_depa);
        ImageView ivClose = (ImageView) view.findViewById(R.id.maps_item_icon);

        // These are two separate checks. A null title or snippet leaves that field with the
        // layout's default text.
        if (title != null) {
            tvTitle.setText(title);
        } if (snippet != null) {
            tvSnippet.setText(snippet);
        }

        //目的地点击
        tvDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination, GPS, bus and driving buttons all open the same popup with this
                // marker's coordinates and title.
                ViewUtils.showMapPopupWindow(activity, marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
            }
        });
        //出发地点击
        tvDepa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the departure tab as selected by greying it and whitening the destination
                // tab. The address hint changes to match.
                etAddress.setHint(getResources().getString(R.string.dest_hint));
                tvDest.setBackgroundColor(getResources().getColor(R.color.white));
                tvDepa.setBackgroundColor(getResources().getColor(R.color.waybill_details_grey));
            }
        });
        //GPS导航
        tvGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showMapPopupWindow(activity, marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
            }
        });
        //公交查询
        tvBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showMapPopupWindow(activity, marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
            }
        });
        //驾车导航
        tvCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showMapPopupWindow(activity, marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
            }
        });
        //点击关闭InfoWindow
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only hides the window. The marker stays on the map and can be clicked
                // again.
                marker.hideInfoWindow();
            }
        });
    }

    /*===============================生命周期函数==============================*/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();// 必须重写
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();// 必须重写
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();// 必须重写
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);// 必须重写
    }


    /*===============================重写接口函数==============================*/

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated with no parent on every call. render then binds the click
        // listeners to this marker.
        View infoWindow = getLayoutInflater().inflate(
                R.layout.popupwindow_maps_item, null);
        render(marker, infoWindow);
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View infoContent = getLayoutInflater().inflate(
                R.layout.popupwindow_maps_item, null);
        render(marker, infoContent);
        return infoContent;
    }

}
