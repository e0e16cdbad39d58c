/*
 * A BasicDataTask given "dllayer", "data" and the caller's data, in that order.
 */
package com.zaltavik.analysis.basicdata.userdllayer;

import net.rentarex.BasicDataTask;

public class UserDlLayerTask extends BasicDataTask {
    public UserDlLayerTask(String data) {
        super("dllayer", "data", data);
    }
}
