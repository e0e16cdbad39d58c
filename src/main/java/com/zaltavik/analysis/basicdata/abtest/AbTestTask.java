/*
 * A BasicDataTask given "abtest", "abKey" and the caller's key, in that order.
 */
package com.zaltavik.analysis.basicdata.abtest;

import net.rentarex.BasicDataTask;

public class AbTestTask extends BasicDataTask {
    public AbTestTask(String key) {
        super("abtest", "abKey", key);
    }
}
