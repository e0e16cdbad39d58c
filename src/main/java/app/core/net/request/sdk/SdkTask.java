/*
 * A BasicDataTask given "sdk" and two null arguments.
 */
package app.core.net.request.sdk;

import net.rentarex.BasicDataTask;

public class SdkTask extends BasicDataTask {
    public SdkTask() {
        super("sdk", null, null);
    }
}
