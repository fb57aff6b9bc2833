/*
 * Activity that plots a message's markers on a Google map. onCreate chooses a layout by Android
 * version and requests the map asynchronously. onMapReady then stores the map, turns on the
 * my-location layer if location permission is available, and adds one titled marker per message
 * marker. onRequestPermissionsResult turns the location layer on or off later, and menu items
 * other than Home go to the shared button actions.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Activity that displays the markers of the message on a map
 */
public class SMMapActivity extends MainActivity implements OnMapReadyCallback {
	/**
	 * Assigned in onMapReady; onRequestPermissionsResult uses it afterwards.
	 */
	GoogleMap googleMap;

	MapFragment getMapFragment() {
		return (MapFragment) SMMapActivity.this.getFragmentManager().findFragmentById(R.id.map);
	}

	PermissionManager getPermissionManager() {
		return new PermissionManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// API 23 and above use activity_map, older versions use activity_map_old.
		int layout = DeviceManager.getAndroidVersion() >= 23 ? R.layout.activity_map : R.layout.activity_map_old;
		this.superOnCreate(savedInstanceState, layout);

		// The map is delivered later to onMapReady.
		this.getMapFragment().getMapAsync(this);
	}

	void superOnCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState, layout);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		PermissionManager pm = this.getPermissionManager();
		String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

		this.googleMap = googleMap;

		// If this returns true, location is enabled now; otherwise the answer arrives in
		// onRequestPermissionsResult with the sm_permission_request_location request code.
		if (pm.checkAndManagePermissions(this, this.findViewById(R.id.map), R.string.sm_permission_explanation_location, permissions, this.getResources().getInteger(R.integer.sm_permission_request_location))) {
			this.googleMap.setMyLocationEnabled(true);
		}

		this.googleMap.getUiSettings().setZoomControlsEnabled(true);

		if (this.message != null && this.message.markers != null) {
			SMMapMarker[] markers = this.message.markers;
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			for (SMMapMarker marker : markers) {
				LatLng location = new LatLng(marker.latitude, marker.longitude);
				boundsBuilder.include(location);

				this.googleMap.addMarker(
						new MarkerOptions()
								.title(marker.title)
								.snippet(marker.description)
								.position(
										location));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Granted when the request code matches and either coarse (index 0) or fine (index 1)
		// location is allowed, following the order of the request array in onMapReady.
		boolean permissionsGranted = requestCode == this.getResources().getInteger(R.integer.sm_permission_request_location) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED);

		this.googleMap.setMyLocationEnabled(permissionsGranted);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		int id = item.getItemId();

		// Home closes the activity; any other item runs its button action and then the base
		// handling.
		if (id != android.R.id.home) {
			this.executeButtonAction(id);
			consumed = this.superOnOptionsItemSelected(item);
		} else {
			this.finish();
			consumed = true;
		}

		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu, R.menu.menu_map);
	}
}
