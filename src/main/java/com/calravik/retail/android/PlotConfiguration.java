package com.calravik.retail.android;

/**
 * What the app gives the Plot client when it configures it.
 */
public final class PlotConfiguration {
    private final String publicToken;
    private final boolean enableOnFirstRun;
    private final int cooldownPeriod;

    /**
     * @param cooldownPeriod seconds in which a handled notification or geotrigger is not shown
     *                       again
     */
    public PlotConfiguration(String publicToken, boolean enableOnFirstRun, int cooldownPeriod) {
        // Null when config.xml sets no PlotPublicToken.
        this.publicToken = publicToken;
        this.enableOnFirstRun = enableOnFirstRun;
        this.cooldownPeriod = cooldownPeriod;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public int getCooldownPeriod() {
        return cooldownPeriod;
    }
}
