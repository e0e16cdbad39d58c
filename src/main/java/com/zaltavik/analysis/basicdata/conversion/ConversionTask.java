/*
 * A BasicDataTask given "conversion", "data" and the caller's data, in that order.
 */
package com.zaltavik.analysis.basicdata.conversion;

import net.rentarex.BasicDataTask;

public class ConversionTask extends BasicDataTask {
    public ConversionTask(String data) {
        super("conversion", "data", data);
    }
}
