/*
 * A ConversionDataListener subtype that adds no members of its own.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

import net.rentarex.ConversionDataListener;

public interface UserAdLayerDataListener extends ConversionDataListener {
}
