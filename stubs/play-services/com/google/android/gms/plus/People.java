// Stand-in for Google Play services' Google+ people API: the result type its callbacks name.
package com.google.android.gms.plus;

public interface People {
    interface LoadPeopleResult {
    }
}
