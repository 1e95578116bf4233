/*
 * Plain record pairing a map Marker with its place's name, rating, address, distance, URL and
 * coordinates.
 */
package com.ralvilio.matrix_exits.free;

import com.google.android.gms.maps.model.Marker;

class marker_data_t {
	String		name;
	String		rating;
	String		review_count;
	String		address;
	int			dist;
	String		mobile_url;
	Marker		marker;
	String		id;
	double		lat, lon;

	marker_data_t() { }
}
