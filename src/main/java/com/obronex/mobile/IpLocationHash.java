package com.obronex.mobile;

import java.util.Objects;

public final class IpLocationHash
{
  /**
   * Combines the five fields in declaration order with the usual 31 multiplier. Null objects
   * contribute 0.
   */
  public static int hash(double lat,double lon,Object city,Object region,Object source){
    return ((((Double.hashCode(lat)*31+Double.hashCode(lon))*31+Objects.hashCode(city))*31+Objects.hashCode(region))*31)+Objects.hashCode(source);
  }
}
