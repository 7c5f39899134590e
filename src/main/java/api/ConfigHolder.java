/*
 * Wraps one ConfigData in a Serializable holder that gives read-only access once built.
 */
package api;

import java.io.Serializable;

public class ConfigHolder implements Serializable {
    private ConfigData config;

    public ConfigHolder(ConfigData config) {
        this.config = config;
    }

    public ConfigData getConfig() {
        return config;
    }
}
