// Stand-in for Facebook Audience Network 5.x (not served): no ad ever loads.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();

    boolean isAdInvalidated();
}
