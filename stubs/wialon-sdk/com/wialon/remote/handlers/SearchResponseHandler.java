// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.remote.handlers;

import com.wialon.item.Item;

/** Gets onSuccess(raw) and then onSuccessSearch(items) for core/search_items and core/search_item. */
public class SearchResponseHandler extends ResponseHandler {
    public SearchResponseHandler() {
    }

    public SearchResponseHandler(ResponseHandler callback) {
        super(callback);
    }

    public void onSuccessSearch(Item... items) {
        if (callback instanceof SearchResponseHandler) ((SearchResponseHandler) callback).onSuccessSearch(items);
    }
}
