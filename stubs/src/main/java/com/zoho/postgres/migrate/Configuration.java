// Stand-in for the maker's PostgreSQL migration library: one postgresql.conf change made while
// migrating. Old key only: the setting is dropped; new key only: it is added; both: the old
// setting (when it has the old value, or any value if none is given) is replaced by the new one.
package com.zoho.postgres.migrate;

public final class Configuration {

    private final String oldKey;
    private final String oldValue;
    private final String newKey;
    private final String newValue;

    private Configuration(ConfigurationBuilder b) {
        this.oldKey = b.oldKey;
        this.oldValue = b.oldValue;
        this.newKey = b.newKey;
        this.newValue = b.newValue;
    }

    public static ConfigurationBuilder builder() {
        return new ConfigurationBuilder();
    }

    public String getOldKey() {
        return oldKey;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewKey() {
        return newKey;
    }

    public String getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return "Configuration[" + oldKey + "=" + oldValue + " -> " + newKey + "=" + newValue + "]";
    }

    public static final class ConfigurationBuilder {
        private String oldKey;
        private String oldValue;
        private String newKey;
        private String newValue;

        public ConfigurationBuilder oldKey(String oldKey) {
            this.oldKey = oldKey;
            return this;
        }

        public ConfigurationBuilder oldValue(String oldValue) {
            this.oldValue = oldValue;
            return this;
        }

        public ConfigurationBuilder newKey(String newKey) {
            this.newKey = newKey;
            return this;
        }

        public ConfigurationBuilder newValue(String newValue) {
            this.newValue = newValue;
            return this;
        }

        public Configuration build() {
            if (oldKey == null && newKey == null) {
                throw new IllegalStateException("A configuration change needs an old or a new key");
            }
            return new Configuration(this);
        }
    }
}
