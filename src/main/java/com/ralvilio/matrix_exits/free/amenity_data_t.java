/*
 * Plain mutable record for one amenity's node id, text attributes, distance and coordinates.
 */
package com.ralvilio.matrix_exits.free;

class amenity_data_t {
	int		idnode;
	String	name;
	String	phone;
	String	operator;
	String	network;
	String	fee;
	String	backrest;
	String	wheelchair;
	float	distance;
	double	lat;
	double	lon;
	
	amenity_data_t() { }
}
