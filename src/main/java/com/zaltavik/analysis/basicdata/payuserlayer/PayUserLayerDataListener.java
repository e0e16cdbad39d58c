/*
 * A ConversionDataListener subtype that adds no members of its own.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

import net.rentarex.ConversionDataListener;

public interface PayUserLayerDataListener extends ConversionDataListener {
}
