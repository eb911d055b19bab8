package com.fensator.android.appversioncontrol;

import java.util.Calendar;

/**
 * Interface for basic app version comparison and expiration check
 */
public interface AppVersion {

     /**
      * Version Name
      * 
      * @return String of the version name
      */
     public String getVersionName();

     /**
      * Version Expiration
      * 
      * @return Calendar of the expiration date
      */
     public Calendar getExpiration();
     
     /**
      * Version Upgrade Comparison
      * 
      * @param version Version
      * @return boolean for whether or not this version is obsolete.
      */
     public boolean isOld(int version); // not expired but upgrade available
     
     /**
      * Version Expiration Comparison
      * 
      * @param version Version
      * @return boolean for whether or not this version is expired
      */
     public boolean isCriticalOld(int version); // expired. No longer usable
     
}
