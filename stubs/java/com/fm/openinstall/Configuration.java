// Stand-in for the OpenInstall SDK's com.fm.openinstall.Configuration (not on Maven Central).
package com.fm.openinstall;

public final class Configuration {

    private Configuration() {
    }

    public static final class Builder {
        public Configuration build() {
            return new Configuration();
        }
    }
}
