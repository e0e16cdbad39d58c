/*
 * A BasicDataTask given "aduserlayer" and two null arguments.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

import net.rentarex.BasicDataTask;

public class UserAdLayerTask extends BasicDataTask {
    public UserAdLayerTask() {
        super("aduserlayer", null, null);
    }
}
