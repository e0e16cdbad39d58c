/*
 * A ConversionDataListener subtype that adds no members of its own.
 */
package com.zaltavik.analysis.basicdata.userdllayer;

import net.rentarex.ConversionDataListener;

public interface UserDlLayerDataListener extends ConversionDataListener {
}
