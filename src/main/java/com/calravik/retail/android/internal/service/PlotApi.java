/*
 * Operations the plugin offers apps, implemented by BasicPlotService, where settings calls return
 * at once and the two list methods block for a reply from the service. Parameter names give the
 * units: seconds for the cooldown and milliseconds for the location interval.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.util.Observable;

import java.util.Collection;

public interface PlotApi {
    void start();
    void stop();
    boolean isEnabled();
    void setSmallIcon(String smallIcon);
    void setAccentColor(String accentColor);
    void sendDebugLog();
    void addSegmentationProperty(String key, String value);
    void setPublicToken(String publicToken);
    void configure(PlotConfiguration config);
    void setAdvertiserId(String advertiserId, boolean isOptOut);
    void setCooldownPeriod(int seconds);
    void setLocationInterval(long millis);
    Observable<Long> observeLocationInterval();
    Collection<NotificationTrigger> listNotifications();
    Collection<Geotrigger> listGeotriggers();
}
