/*
 * Builds an EbookViewModel for the given application and search query, which its constructor
 * needs.
 */
package com.eltezo.freebooks.viewmodel;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class EbookViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private String query;
    private Application mApplication;

    public EbookViewModelFactory(Application application, String query) {
        this.query = query;
        this.mApplication = application;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored, so a request for any other class fails with ClassCastException.
        return (T) new EbookViewModel(mApplication, query);
    }
}
