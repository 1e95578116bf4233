/*
 * Stand-in for Google Maps' SupportMapFragment (not served by any registry): a support Fragment with
 * an empty view whose getMap() gives the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		// The map exists on the first call, even before the view is made; Google's getMap gives
		// null until the view is ready.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
