// Stand-in for the AIHelp customer-service SDK's user settings (net.aihelp.config.UserConfig),
// which is not served here. It carries the custom data the SDK hands to the service.
package net.aihelp.config;

public class UserConfig {

    private final String customData;

    private UserConfig(Builder builder) {
        this.customData = builder.customData;
    }

    public String getCustomData() {
        return customData;
    }

    public static class Builder {
        private String customData = "";

        public Builder setCustomData(String customData) {
            this.customData = customData == null ? "" : customData;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
