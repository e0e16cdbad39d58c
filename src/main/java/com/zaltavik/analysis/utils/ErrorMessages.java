/*
 * Maps an error code to fixed text with a switch; seven codes have their own text.
 */
package com.zaltavik.analysis.utils;

/**
 * The text for each error code the basic-data requests report.
 */
public class ErrorMessages {
    public static String get(int code) {
        switch (code) {
            case 90001:
                return "data is empty";
            case 90002:
                return "data has no af_status";
            case 90004:
                return "response has no data";
            case 30001:
                return "result code is not 200";
            case 10004:
                return "no network";
            case -400:
                return "bad request";
            case 99999:
                return "response can't be parsed";
            // Any code not listed above, such as 0 or a negative code other than -400, gets
            // "request failed".
            default:
                return "request failed";
        }
    }
}
