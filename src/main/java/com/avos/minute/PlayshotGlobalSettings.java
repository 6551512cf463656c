/*
 * Process-wide singleton holding settings that other code reads at runtime: default post ids, a
 * connectivity flag set by the application's receiver, and watermark placement. getWMFilterFormat
 * turns the watermark settings into an FFmpeg-style overlay filter string with a %s slot for the
 * watermark source. It returns an empty string when the watermark is off. The watermark counts as
 * on only when both the internal switch and the user's choice, mirrored from PlayshotApplication,
 * are true.
 */
package com.avos.minute;

public class PlayshotGlobalSettings {
    public enum WMPosition {
        WM_TOP_LEFT, WM_TOP_RIGHT, WM_BOTTOM_LEFT, WM_BOTTOM_RIGHT, MW_CENTER,
    };

    /**
     * Integer counterparts of the first four corners, numbered 0 to 3 in enum order.
     */
    public static final int WMPosition_TL = 0;
    public static final int WMPosition_TR = 1;
    public static final int WMPosition_BL = 2;
    public static final int WMPosition_BR = 3;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final PlayshotGlobalSettings instance = new PlayshotGlobalSettings();
    private String defaultSinaPostId = "3611519625799201";
    private String defaultTencentPostId = "288384079160724";
    private String defaultRenrenPostId = "";

    private boolean noConnectivity = false;
    /**
     * The user's choice, set from PlayshotApplication at startup and whenever the user changes it.
     * It is separate from enableWatermark below, and both must be true.
     */
    private boolean useWatermarkByUser = true;

    private boolean enableWatermark = true;
    private WMPosition wmCorner = WMPosition.WM_BOTTOM_RIGHT;
    private int paddingX = 5;
    private int paddingY = 5;
    /**
     * Holds a __name__ placeholder; getWMFilterFormat does not use it.
     */
    private String wmFormat = "玩拍 @__name__";

    public static PlayshotGlobalSettings getInstance() {
        return instance;
    }

    private PlayshotGlobalSettings() {

    }

    public boolean isNoConnectivity() {
        return noConnectivity;
    }

    public void setNoConnectivity(boolean noConnectivity) {
        this.noConnectivity = noConnectivity;
    }

    public boolean isUseWatermarkByUser() {
        return useWatermarkByUser;
    }

    public void setUseWatermarkByUser(boolean useWatermarkByUser) {
        this.useWatermarkByUser = useWatermarkByUser;
    }

    public String getDefaultSinaPostId() {
        return defaultSinaPostId;
    }

    public void setDefaultSinaPostId(String defaultSinaPostId) {
        this.defaultSinaPostId = defaultSinaPostId;
    }

    public String getDefaultTencentPostId() {
        return defaultTencentPostId;
    }

    public void setDefaultTencentPostId(String defaultTencentPostId) {
        this.defaultTencentPostId = defaultTencentPostId;
    }

    public String getDefaultRenrenPostId() {
        return defaultRenrenPostId;
    }

    public void setDefaultRenrenPostId(String defaultRenrenPostId) {
        this.defaultRenrenPostId = defaultRenrenPostId;
    }

    /**
     * Combines both switches, the same condition getWMFilterFormat checks.
     */
    public boolean isEnableWatermark() {
        return enableWatermark && useWatermarkByUser;
    }

    public void setEnableWatermark(boolean enableWatermark) {
        this.enableWatermark = enableWatermark;
    }

    public WMPosition getWmCorner() {
        return wmCorner;
    }

    public void setWmCorner(WMPosition wmCorner) {
        this.wmCorner = wmCorner;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
    }

    public String getWmFormat() {
        return wmFormat;
    }

    public void setWmFormat(String wmFormat) {
        this.wmFormat = wmFormat;
    }

    /**
     * Builds the overlay from the corner and padding: x and y count from the left and top edges,
     * or from the right and bottom edges through main_w-overlay_w and main_h-overlay_h. With the
     * default bottom-right corner and padding 5, the result is
     * overlay=main_w-overlay_w-5:main_h-overlay_h-5. MW_CENTER has no case, so it yields an empty
     * string, as does a disabled watermark. The %s is left for the caller to fill.
     */
    public String getWMFilterFormat() {
        String ret = "";
        if (enableWatermark && useWatermarkByUser) {
            switch (wmCorner) {
                case WM_TOP_LEFT:
                    ret = "movie=%s [wm]; [in][wm] overlay=" + paddingX + ":" + paddingY
                            + " [out]";
                    break;
                case WM_TOP_RIGHT:
                    ret = "movie=%s [wm]; [in][wm] overlay=main_w-overlay_w-" + paddingX
                            + ":" + paddingY + " [out]";
                    break;
                case WM_BOTTOM_LEFT:
                    ret = "movie=%s [wm]; [in][wm] overlay=" + paddingX
                            + ":main_h-overlay_h-" + paddingY + " [out]";
                    break;
                case WM_BOTTOM_RIGHT:
                    ret = "movie=%s [wm]; [in][wm] overlay=main_w-overlay_w-"
                            + paddingX + ":main_h-overlay_h-" + paddingY + " [out]";
                    break;
            }

        }
        return ret;
    }

}
