/*
 * Static entry points that forward named event reports, with an optional game id, server id and
 * extra string map, to the LogReporter singleton and return its boolean result. The Context-taking
 * overloads are deprecated and pass only gameId, name and value, plus serverId where present. An
 * outer listener is held in a static field. Set it with setOuterListener before calling the
 * three-argument logReport, the only method here that hands it to LogReporter.
 */
package com.zaltavik.zflog;

import android.content.Context;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.ext.ZFReporterOuterListener;

import java.util.HashMap;

import app.report.LogReporter;

public class ZFLogReport {
    /**
     * Shared by every caller of this class. While it is null, logReport(String, String, String)
     * skips passing it on.
     */
    private static ZFReporterOuterListener outerListener;

    public static ZFReporterOuterListener getOuterListener() {
        return outerListener;
    }

    @Deprecated
    public static boolean logReport(Context context, String gameId, String name, String value){

        return LogReporter.getInstance().logReport(gameId,null ,name,value,null);
    }



    @Deprecated
    public static boolean logReport(Context context, String gameId, String userId, String name, String value){
        if (ALYSDKConstant.DEBUG) {
            Logger.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }

        return LogReporter.getInstance().logReport(gameId,null ,name,value,null);
    }

    public static boolean logReport(String gameId, String name, String value){
        if (outerListener != null){
            LogReporter.getInstance().setOuterListener(outerListener);
        }
        return LogReporter.getInstance().logReport(gameId,null,name,value,null);
    }
    /**
     * The map goes to LogReporter as given, but the outer listener is not pushed first as it is in
     * the three-argument logReport.
     */
    public static boolean logReportWithExtraMap(String gameId, String name, String value, HashMap<String, String> map){
        return LogReporter.getInstance().logReport(gameId,null,name,value,map);

    }



    @Deprecated
    public static boolean logReportWithServer(Context context, String gameId,String serverId, String name, String value){

        return LogReporter.getInstance().logReport(gameId,serverId,name,value,null);
    }
    public static boolean logReportWithServer(String gameId,String serverId, String name, String value){
        return LogReporter.getInstance().logReport(gameId,serverId,name,value,null);

    }


    public static boolean logReportWithServerAndExtraMap(String gameId,String serverId, String name, String value,HashMap<String,String>extraMap){
        return LogReporter.getInstance().logReport(gameId,serverId,name,value,extraMap);

    }

    public static void setOuterListener(ZFReporterOuterListener outerListener) {
        ZFLogReport.outerListener = outerListener;
    }

    /**
     * Protected, so only code in this package or subclasses can install the report listener on
     * LogReporter.
     */
    protected static void setReportListener(ZFReportListener zfReportListener){
        LogReporter.getInstance().setReportListener(zfReportListener);
    }


}
