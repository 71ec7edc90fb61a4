/*
 * Runs a search for the query passed in the fragment's arguments and shows the results. The query
 * goes into a ListViewModel created through MyViewModelFactory, and a SearchRecyclerAdapter built
 * on that view model fills the list. Three observed streams (results, error, loading) switch
 * between the list, an error message and a loading indicator. All three observers set the
 * visibility of the list and the error text, so whichever fires last decides it.
 */
package com.eltezo.freebooks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.eltezo.freebooks.recyclerviews.SearchRecyclerAdapter;
import com.eltezo.freebooks.viewmodel.ListViewModel;
import com.eltezo.freebooks.viewmodel.MyViewModelFactory;

public class BuyFragment extends Fragment {

    SearchRecyclerAdapter searchRecyclerAdapter;
    private ListViewModel viewModel;
    private Unbinder unbinder;

    RecyclerView listView;
    View loadingView;
    TextView errorTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_buy,container,false);
        // The fragment must be created with an arguments Bundle holding a query string.
        final String query = this.getArguments().getString("query");
        unbinder = ButterKnife.bind(getActivity());
        listView = view.findViewById(R.id.products_recyclerView);
        errorTextView = view.findViewById(R.id.tv_error);
        loadingView = view.findViewById(R.id.loading_view);
        doMySearch(query);
        return view;
    }

    private void doMySearch(String query){
        // The view model is scoped to this fragment. While an instance already exists, for example
        // after a rotation, the provider returns it and the factory, with its query, is not used.
        viewModel = ViewModelProviders.of(this,new MyViewModelFactory(getActivity().getApplication(),query)).get(ListViewModel.class);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        searchRecyclerAdapter = new SearchRecyclerAdapter(viewModel,getViewLifecycleOwner());
        listView.setAdapter(searchRecyclerAdapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        observeViewModel();
    }

    private void observeViewModel() {
        viewModel.getSearchResults().observe(getViewLifecycleOwner(), products -> {
            // Only a non-empty result makes the list visible; null or empty shows the no-products
            // message instead.
            if (products != null && products.size() > 0) {
                listView.setVisibility(View.VISIBLE);
            } else {
                errorTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                errorTextView.setText(R.string.noProductsError);
            }
        });

        viewModel.getError().observe(getViewLifecycleOwner(), isError -> {
            // Clearing an error hides the message but does not bring the list back; only the next
            // non-empty results emission does that.
            if (isError) {
                errorTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                errorTextView.setText(R.string.searchErrorMessage);
            } else {
                errorTextView.setVisibility(View.GONE);
                errorTextView.setText(null);
            }
        });

        viewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // While loading, the list and the error text both stay hidden until a results or error
            // value arrives.
            if (isLoading) {
                errorTextView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ButterKnife binding taken in onCreateView.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
