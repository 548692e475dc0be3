/*
 * Combines a station's four fields into one hash, mixing each with 31.
 */
package com.obronex.mobile;

import java.util.Objects;

final class StationHash{static int hash(long seen,double lat,double lon,String call){return (((Long.hashCode(seen)*31+Double.hashCode(lat))*31+Double.hashCode(lon))*31)+Objects.hashCode(call);}}
