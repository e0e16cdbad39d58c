/*
 * A BasicDataTask given "payuserlayer" and two null arguments.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

import net.rentarex.BasicDataTask;

public class PayUserLayerTask extends BasicDataTask {
    public PayUserLayerTask() {
        super("payuserlayer", null, null);
    }
}
