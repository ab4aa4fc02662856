// Stand-in for Google Play services (not rebuilt): what every answer of the Play Games stand-in carries.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
