package com.zaltavik.analysis.sdk.api;

import com.dorbetor.north.tower.BuildConfig;

public final class ALYSDKConstant {
    /**
     * Turns on the SDK's debug logs; follows the build type.
     */
    public static boolean DEBUG = BuildConfig.DEBUG;

    private ALYSDKConstant() {
    }
}
