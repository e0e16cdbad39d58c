/*
 * A BasicDataTask given "appdata" and two null arguments.
 */
package app.core.net.request.sdkdata;

import net.rentarex.BasicDataTask;

public class SdkDataTask extends BasicDataTask {
    public SdkDataTask() {
        super("appdata", null, null);
    }
}
