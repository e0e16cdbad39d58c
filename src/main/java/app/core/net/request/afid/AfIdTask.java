/*
 * A BasicDataTask given "afid", "afId" and the caller's key, in that order.
 */
package app.core.net.request.afid;

import net.rentarex.BasicDataTask;

public class AfIdTask extends BasicDataTask {
    public AfIdTask(String key) {
        super("afid", "afId", key);
    }
}
