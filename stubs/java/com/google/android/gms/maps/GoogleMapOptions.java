// Stand-in for the map service's GoogleMapOptions: the map service cannot be had here; no options.
package com.google.android.gms.maps;

public class GoogleMapOptions {
}
