package com.eltezo.freebooks.networking;

/**
 * The ebook search goes to the same backend service as the product search.
 */
public class EbookViewModelApi {

    public static SearchService getInstance() {
        // Creates a new client on every call, just as SearchApi.getInstance does.
        return SearchApi.getInstance();
    }
}
