// Stand-in for the outside app-store client and its sign-in (not rebuilt). Its catalogue holds no listing
// unless a test puts one in with putListing; flush answers the queued requests at once.
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketSession {

    public interface Callback<T> {
        void onResult(Market.ResponseContext context, T response);
    }

    private static final String PNAME = "pname:";
    private static final Map<String, Market.App> sCatalogue = new HashMap<String, Market.App>();

    private final Market.RequestContext.Builder mContext = new Market.RequestContext.Builder();
    private final List<Market.AppsRequest> mRequests = new ArrayList<Market.AppsRequest>();
    private final List<Callback<Market.AppsResponse>> mCallbacks = new ArrayList<Callback<Market.AppsResponse>>();

    public static void putListing(String packageName, int versionCode, String version, String recentChanges) {
        synchronized (sCatalogue) {
            sCatalogue.put(packageName, new Market.App(versionCode, version,
                    new Market.App.ExtendedInfo(recentChanges)));
        }
    }

    public static void reset() {
        synchronized (sCatalogue) {
            sCatalogue.clear();
        }
    }

    // The sign-in is not rebuilt: every login is accepted.
    public void login(String email, String password) {
    }

    public Market.RequestContext.Builder getContext() {
        return mContext;
    }

    public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
        mRequests.add(request);
        mCallbacks.add(callback);
    }

    public void flush() {
        for (int i = 0; i < mRequests.size(); i++) {
            mCallbacks.get(i).onResult(new Market.ResponseContext(), answer(mRequests.get(i)));
        }
        mRequests.clear();
        mCallbacks.clear();
    }

    private static Market.AppsResponse answer(Market.AppsRequest request) {
        List<Market.App> apps = new ArrayList<Market.App>();
        String query = request.getQuery();
        Market.App app = null;
        if (query.startsWith(PNAME)) {
            synchronized (sCatalogue) {
                app = sCatalogue.get(query.substring(PNAME.length()));
            }
        }
        // The real store searches free text and serves later pages; this stub answers only a
        // pname: lookup in the putListing catalogue, on the first page with a nonzero count.
        if (app != null && request.getStartIndex() == 0 && request.getEntriesCount() > 0) {
            apps.add(request.getWithExtendedInfo() ? app
                    : new Market.App(app.getVersionCode(), app.getVersion(), null));
        }
        return new Market.AppsResponse(apps);
    }
}
