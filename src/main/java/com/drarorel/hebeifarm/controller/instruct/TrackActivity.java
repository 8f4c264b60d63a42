/*
 * Shows a Baidu map that marks the places passed in through the "items" intent extra and follows
 * the device's own position. onCreate starts the map engine, inflates the layout, centres the map
 * and starts location updates, in that order, and each non-null location fix recentres the shared
 * mMapView. Markers exist only while the activity is in the foreground: onResume rebuilds them
 * from items as an OverlayIcon layer and onPause clears every overlay. Tapping a marker shows a
 * popup bitmap with its title and level, and tapping that popup toasts the title.
 */
package com.drarorel.hebeifarm.controller.instruct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BaseDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.cnki.common.util.CnkiLog;

public class TrackActivity extends BaseDetailActivity {

	private Context context;

	public static final String strKey  = "YOUR_BAIDU_MAP_KEY";

	public BMapManager mBMapManager = null;


	public MapView mMapView = null;

	private LocationClient	mLocationClient = null;

	BDLocation mlocation=null;

	List<Map<String, String>> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// TAG and context are assigned before super.onCreate, so they are already set when any
		// base-class code runs.
		TAG = "Instruct_TrackActivity";
		context=this;
		super.onCreate(savedInstanceState);

		// The map engine is initialised before setContentView, because inflating the layout
		// creates the MapView, which needs a started BMapManager.
		initEngineManager(this);
		setContentView(R.layout.activity_instruct_track);

		initMapView();

		InitBaiduLoc();

		// items is read here but first used in onResume, which always follows onCreate; each map
		// is expected to hold "latitude", "longitude", "title" and "level" strings.
		items=(List<Map<String, String>>) getIntent().getSerializableExtra("items");
	}

	@Override
	public void onDestroy(){

		mMapView.destroy();
		// mBMapManager is nulled after destroy so the null checks in onPause and onResume stop
		// using it.
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		mMapView.onPause();
		if(mBMapManager != null){
			mBMapManager.stop();
		}
		// Markers are cleared on pause and rebuilt from items in onResume, so the layer never
		// outlives the visible activity.
		removeAllMarker();
		super.onPause();
	}

	@Override
	protected void onResume(){
		mMapView.onResume();
		if(mBMapManager != null){
			mBMapManager.start();
		}
		addAllMarker();
		super.onResume();
	}

	public void initEngineManager(Context context) {
		// An existing manager is reused; init runs on every call, and a failed init only shows a
		// long toast while the activity keeps running.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(TrackActivity.strKey,
				new MyGeneralListener())) {
			Toast.makeText(context,
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports engine network and key-permission errors as long toasts on the activity context; any
	 * other code is ignored.
	 */
	class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// 2: 网络连接错误, 3: 网络数据错误
			if (iError == 2) {
				Toast.makeText(TrackActivity.this.context, "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			}
			else if (iError == 3) {
				Toast.makeText(TrackActivity.this.context, "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// 300: 授权Key验证失败
			if (iError == 300) {
				Toast.makeText(TrackActivity.this.context,
						"请在 DemoApplication.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void InitBaiduLoc(){
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		// High-accuracy mode, address lookup and bd09ll coordinates, the Baidu latitude/longitude
		// system that the map's GeoPoints use.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(999);
		mLocationClient.setLocOption(option);

		BDLocationListener myListener =new BDLocationListener(){
			@Override
			public void onReceiveLocation(BDLocation loc) {
				// The latest fix is stored even when null; a null fix leaves the map centre
				// unchanged.
				mlocation=loc;
				if (mlocation == null){
					return;
				}
				double clat=mlocation.getLatitude();
				double clng=mlocation.getLongitude();
				CnkiLog.v(TAG,"获取坐标:"+clat+","+clng);

				// Degrees become microdegrees and are truncated by the int cast: 39.9151234
				// becomes 39915123.
				GeoPoint point = new GeoPoint(
						(int) (clat * 1E6),
						(int) (clng * 1E6));
				MapController mMapController = mMapView.getController();
				mMapController.setCenter(point);
			}};
		mLocationClient.registerLocationListener( myListener );
		mLocationClient.start();
	}

	private void initMapView(){
		mMapView = (MapView)findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		//设置启用内置的缩放控件
		MapController mMapController = mMapView.getController();
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		GeoPoint point = new GeoPoint(
				39915000,
				116404000);// 用给定的经纬度构造一个GeoPoint，单位是微度 (度 * 1E6)
		// On first creation mlocation is still null here, because InitBaiduLoc runs after
		// initMapView, so the fixed default point stays until a location fix arrives.
		if(mlocation!=null){
			point = new GeoPoint(
					(int) (mlocation.getLatitude() * 1E6),
					(int) (mlocation.getLongitude()* 1E6));
		}
		mMapController.setCenter(point);// 设置地图中心点
		mMapController.setZoom(13);// 设置地图zoom级别
	}

	//清除所有标注
	public void removeAllMarker(){
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}

	/**
	 * 设置全部点
	 */
	public void addAllMarker(){
		// Clearing first keeps repeated calls from stacking several marker layers.
		mMapView.getOverlays().clear();

		// The layer gets no default marker; each item sets its own drawable below.
		OverlayIcon ov=new OverlayIcon(null ,this);
		for (Map<String, String> item : items) {
			String slatitude=item.get("latitude");
			String slongitude=item.get("longitude");
			// Entries with an empty coordinate or the literal text "null" are skipped, so the
			// layer can hold fewer items than the list; other non-numeric text makes parseDouble
			// throw NumberFormatException.
			if(TextUtils.isEmpty(slatitude) || TextUtils.isEmpty(slongitude) || slongitude.equals("null") || slatitude.equals("null")){
				continue;
			}

			int latitude=(int) (Double.parseDouble(slatitude) * 1E6);
			int longitude=(int) (Double.parseDouble(slongitude) * 1E6);

			GeoPoint pos = new GeoPoint(latitude,longitude);
			Drawable d = getResources().getDrawable(
					R.drawable.ic_mapmarker);
			// The "title" value becomes the item title and "level" its snippet; both are shown in
			// the popup.
			OverlayItem point = new OverlayItem(pos,item.get("title"),item.get("level"));
			point.setMarker(d);
			ov.addItem(point);
		}
		mMapView.getOverlays().add(ov);
		mMapView.refresh();
	}

	/**
	 * 用来显示标注点的图层
	 */
	class OverlayIcon extends ItemizedOverlay<OverlayItem>
	{
		/**
		 * mGeoList backs createItem and size; changes go through addItem or removeItem, which call
		 * populate so the base overlay rereads the list.
		 */
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Context mContext = null;
		PopupOverlay pop=null;
		/**
		 * Index of the marker whose popup is open, read by the popup click handler; it is reset to
		 * -1 by a tap on empty map.
		 */
		private int clickedTapIndex=-1;
		public OverlayIcon(Drawable marker, Context context)
		{
			super(marker);

			this.mContext = context;

			pop = new PopupOverlay(mMapView,new PopupClickListener() {
				@Override
				public void onClickedPopup() {
					String summary=mGeoList.get(clickedTapIndex).getTitle();
					Toast.makeText(mContext, summary, Toast.LENGTH_SHORT).show();
				}
			});
			populate();
		}

		@Override
		protected boolean onTap(int index)
		{
			// An index beyond the list is consumed without showing a popup.
			if(index >= mGeoList.size()){
				return true;
			}

			clickedTapIndex=index;
			View popview = LayoutInflater.from(mContext).inflate(R.layout.pop_mapmarker, null);
			TextView textV=(TextView)popview.findViewById(R.id.lbl_pop);
			// 标注点可能少于 items（无坐标的条目被跳过），因此从标注点本身取标题与级别
			OverlayItem tapped=mGeoList.get(index);
			String text=tapped.getTitle()+"\n"+tapped.getSnippet();
			textV.setText(text);
			// The popup is drawn from a bitmap snapshot of the inflated view and anchored at the
			// tapped marker's point.
			pop.showPopup(
					convertViewToBitMap(popview),
					tapped.getPoint(),
					28);
			super.onTap(index);
			return false;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView)
		{
			// A tap on the map away from the markers closes the popup and forgets the selection.
			if (pop != null){
				clickedTapIndex=-1;
				pop.hidePop();
			}
			super.onTap(pt, mapView);
			return false;
		}

		@Override
		protected OverlayItem createItem(int i)
		{
			return mGeoList.get(i);
		}

		@Override
		public int size()
		{
			return mGeoList.size();
		}

		public void addItem(OverlayItem item)
		{
			mGeoList.add(item);
			populate();
		}

		public void removeItem(int index)
		{
			mGeoList.remove(index);
			populate();
		}
		/**
		 * Renders a view off screen: it is measured at exactly 270 by 160 pixels, then laid out 20
		 * pixels wider, so the cached bitmap is 290 by 160.
		 */
		private Bitmap convertViewToBitMap(View v){
			v.setDrawingCacheEnabled(true);
			v.measure(View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY),
					  View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
			v.layout(0,0,v.getMeasuredWidth()+20,v.getMeasuredHeight());
			v.buildDrawingCache();
			return v.getDrawingCache();
		}
	}
}
