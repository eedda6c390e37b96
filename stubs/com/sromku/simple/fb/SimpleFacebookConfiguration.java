// Stand-in for Simple Facebook SimpleFacebookConfiguration (not served): the stand-in contacts no Facebook app,
// so the app id, namespace and permissions are taken and not needed.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private SimpleFacebookConfiguration() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
