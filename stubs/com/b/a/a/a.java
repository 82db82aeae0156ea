/*
 * Stand-in for an obfuscated third-party SDK (outside code, not available here). The app only
 * configures and starts it through a builder chain; the stand-in accepts the settings and does
 * nothing with them.
 */
package com.b.a.a;

public class a {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private boolean flagA;
        private int level;
        private boolean flagB;

        public Builder a(boolean value) {
            flagA = value;
            return this;
        }

        public Builder a(int value) {
            level = value;
            return this;
        }

        public Builder b(boolean value) {
            flagB = value;
            return this;
        }

        public void a() {
        }
    }
}
