/*
 * Runs one product search for a screen. The constructor enqueues the request for the query, and
 * the callbacks publish results, error and loading state through LiveData. The pending Call is
 * kept only so onCleared can cancel a request still running when the view model is destroyed.
 */
package com.eltezo.freebooks.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.eltezo.freebooks.model.ProductSearchResults;
import com.eltezo.freebooks.networking.SearchApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListViewModel extends AndroidViewModel {
    private final MutableLiveData<List<ProductSearchResults>> searchResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> repoLoadError = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private Call<List<ProductSearchResults>> searchCall;

    public ListViewModel(Application application, String query) {
        super(application);

        fetchSearchResults(query);
    }

    public LiveData<List<ProductSearchResults>> getSearchResults() {
        return searchResult;
    }

    public LiveData<Boolean> getError() {
        return repoLoadError;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    private void fetchSearchResults(String query) {
        loading.setValue(true);
        searchCall = SearchApi.getInstance().getSearchResults(query);
        searchCall.enqueue(new Callback<List<ProductSearchResults>>() {
            @Override
            public void onResponse(Call<List<ProductSearchResults>> call, Response<List<ProductSearchResults>> response) {
                // Any response, including an HTTP error status with a null body, clears the error
                // flag and publishes the body as it is. Result observers may therefore receive
                // null.
                repoLoadError.setValue(false);
                searchResult.setValue(response.body());
                loading.setValue(false);
                searchCall = null;
            }

            @Override
            public void onFailure(Call<List<ProductSearchResults>> call, Throwable t) {
                repoLoadError.setValue(true);
                loading.setValue(false);
                searchCall = null;
            }
        });
    }

    @Override
    protected void onCleared() {
        // A finished request has already set the field to null, so there is nothing to cancel.
        if(searchCall != null){
            searchCall.cancel();
            searchCall = null;
        }
    }
}
