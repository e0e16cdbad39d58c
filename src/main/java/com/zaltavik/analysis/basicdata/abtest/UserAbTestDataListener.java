/*
 * A ConversionDataListener subtype that adds no members of its own.
 */
package com.zaltavik.analysis.basicdata.abtest;

import net.rentarex.ConversionDataListener;

public interface UserAbTestDataListener extends ConversionDataListener {
}
