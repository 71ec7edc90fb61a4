/*
 * A Retrofit interface with two GET calls, each placing its argument in the relative URL path; one
 * returns product search results, the other ebook entries as string maps.
 */
package com.eltezo.freebooks.networking;

import com.eltezo.freebooks.model.ProductSearchResults;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SearchService {

    @GET("getItems/compare/{query}")
    Call<List<ProductSearchResults>> getSearchResults(@Path("query") String query);

    @GET("getebooks/{bookName}")
    Call<List<Map<String, String>>> getEbookResults(@Path("bookName") String query);

}
