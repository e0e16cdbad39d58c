/*
 * A BasicDataTask given "config", "key" and the caller's key, in that order.
 */
package app.core.net.request.config;

import net.rentarex.BasicDataTask;

public class ConfigTask extends BasicDataTask {
    public ConfigTask(String key) {
        super("config", "key", key);
    }
}
