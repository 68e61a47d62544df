// Stand-in for the outside app-store client's message types (not rebuilt): only the members
// VersionQuerySession uses, plus what MarketSession needs to answer a request.
package com.gc.android.market.api.model;

import java.util.List;

public class Market {

    /**
     * Empty here, while the real message carries the server's result fields.
     */
    public static class ResponseContext {
    }

    public static class RequestContext {
        public static class Builder {
            // The store's sign-in is not rebuilt, so the device id is accepted and not checked.
            public Builder setAndroidId(String androidId) {
                return this;
            }
        }
    }

    public static class AppsRequest {
        private final String mQuery;
        private final int mStartIndex;
        private final int mEntriesCount;
        private final boolean mWithExtendedInfo;

        private AppsRequest(Builder b) {
            mQuery = b.mQuery;
            mStartIndex = b.mStartIndex;
            mEntriesCount = b.mEntriesCount;
            mWithExtendedInfo = b.mWithExtendedInfo;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getQuery() { return mQuery; }
        public int getStartIndex() { return mStartIndex; }
        public int getEntriesCount() { return mEntriesCount; }
        public boolean getWithExtendedInfo() { return mWithExtendedInfo; }

        public static class Builder {
            private String mQuery = "";
            private int mStartIndex;
            private int mEntriesCount;
            private boolean mWithExtendedInfo;

            public Builder setQuery(String query) { mQuery = query; return this; }
            public Builder setStartIndex(int index) { mStartIndex = index; return this; }
            public Builder setEntriesCount(int count) { mEntriesCount = count; return this; }
            public Builder setWithExtendedInfo(boolean with) { mWithExtendedInfo = with; return this; }

            public AppsRequest build() {
                return new AppsRequest(this);
            }
        }
    }

    public static class AppsResponse {
        private final List<App> mApps;

        /**
         * Keeps the given list itself, where a message built by the real protobuf-based library is
         * immutable, so a later change to the list shows through here.
         */
        public AppsResponse(List<App> apps) {
            mApps = apps;
        }

        public int getAppCount() { return mApps.size(); }
        public App getApp(int index) { return mApps.get(index); }
    }

    public static class App {
        private final int mVersionCode;
        private final String mVersion;
        private final ExtendedInfo mExtendedInfo;

        public App(int versionCode, String version, ExtendedInfo extendedInfo) {
            mVersionCode = versionCode;
            mVersion = version;
            mExtendedInfo = extendedInfo;
        }

        public int getVersionCode() { return mVersionCode; }
        public String getVersion() { return mVersion; }
        public boolean hasExtendedInfo() { return mExtendedInfo != null; }
        public ExtendedInfo getExtendedInfo() { return mExtendedInfo; }

        public static class ExtendedInfo {
            private final String mRecentChanges;

            public ExtendedInfo(String recentChanges) {
                mRecentChanges = recentChanges;
            }

            public String getRecentChanges() { return mRecentChanges; }
        }
    }
}
