/*
 * Holds one book search for a screen. Construction starts an asynchronous request for the query,
 * and its outcome is published through three LiveData values for results, error and loading state.
 * The pending Call is kept so onCleared can cancel it, and each callback clears it once the
 * request ends. setEbookResults appends more rows to the results already held.
 */
package com.eltezo.freebooks.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.eltezo.freebooks.networking.EbookViewModelApi;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EbookViewModel extends AndroidViewModel {
    private final MutableLiveData<List<Map<String, String>>> ebookResults = new MutableLiveData<>();
    private final MutableLiveData<Boolean> ebookLoadError = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private Call<List<Map<String, String>>> searchEbookCall;

    public EbookViewModel(Application application, String query) {
        super(application);

        fetchEbookResults(query);
    }

    public LiveData<List<Map<String, String>>> getEbookResults() {
        return ebookResults;
    }

    public LiveData<Boolean> getError() {
        return ebookLoadError;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setEbookResults(List<Map<String, String>> newResults){
        List<Map<String, String>> old = ebookResults.getValue();
        // Appends to the list already held and sets that same list again so observers are
        // notified. Before any successful response the value is null, so this throws
        // NullPointerException.
        old.addAll(newResults);
        ebookResults.setValue(old);
    }

    private void fetchEbookResults(String query) {
        // Set before enqueueing, so observers see loading until one of the callbacks below resets
        // it to false.
        loading.setValue(true);
        searchEbookCall = EbookViewModelApi.getInstance().getEbookResults(query);
        searchEbookCall.enqueue(new Callback<List<Map<String, String>>>() {
            @Override
            public void onResponse(Call<List<Map<String, String>>> call, Response<List<Map<String, String>>> response) {
                // A null body, as an HTTP error status gives, is reported as an error and leaves
                // earlier results in place.
                ebookLoadError.setValue(response.body() == null);
                if(response.body() != null){
                    ebookResults.setValue(response.body());
                }
                loading.setValue(false);
                searchEbookCall = null;
            }

            @Override
            public void onFailure(Call<List<Map<String, String>>> call, Throwable t) {
                ebookLoadError.setValue(true);
                loading.setValue(false);
                searchEbookCall = null;
            }
        });
    }

    @Override
    protected void onCleared() {
        // The field is null once a callback has run, so only a request still pending gets
        // cancelled.
        if(searchEbookCall != null){
            searchEbookCall.cancel();
            searchEbookCall = null;
        }
    }
}
