/*
 * Builds the home tab from frag_home. It has a search row that opens Search, a scanner button that
 * asks Home for camera permission, and a product grid loaded from getProductsTezol.php. Each
 * refresh replaces the adapter with the first page, while updateCart only redraws it. On resume
 * and pause the fragment forwards to Home's cart helper, so the cart panel follows the tab's
 * lifecycle.
 */
package com.obtedor.laptez;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.Product;
import com.obtedor.laptez.Util.ResponseListener;
import com.obtedor.laptez.Util.RtlGridLayoutManager;

import java.util.List;

/** The home tab: a search field, the barcode scanner and the shop's products. */
public class HomeFragment extends Fragment {
    private View rootView;
    private RecyclerView productList;
    private ProductAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.home_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Search.class));
            }
        });
        View barcode = rootView.findViewById(R.id.home_barcode);
        // When ForGooglePlay is true the scanner button is hidden, but its listener is still
        // attached below.
        if (getResources().getBoolean(R.bool.ForGooglePlay))
            barcode.setVisibility(View.GONE);
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Home) getActivity()).checkCameraPermission();
            }
        });
        productList = rootView.findViewById(R.id.home_products);
        // Columns are round(widthDp / prod_grid_width), with at least 1. For example, 1080 px at
        // density 3 is 360 dp, and a grid width of 160 gives round(2.25) = 2 columns.
        float dpWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        productList.setLayoutManager(new RtlGridLayoutManager(getActivity(),
                Math.max(1, Math.round(dpWidth / getResources().getInteger(R.integer.prod_grid_width)))));
        refresh();
    }

    /** Loads the first page of the shop's products again. */
    public void refresh() {
        new HttpTask(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                // Ignores the result when the fragment is no longer attached, since getString and
                // the adapter need an activity.
                if (getActivity() == null) return;
                List<Product> products = FontLoader.parseProducts(result);
                // A null list means the body was not a JSON array of objects. Any adapter already
                // set stays in place.
                if (products == null) {
                    MessageHelper.show(getActivity(), getString(R.string.problem));
                    return;
                }
                // A fresh adapter rather than updateItems, so a refresh drops pages that were
                // shown before.
                adapter = new ProductAdapter(getActivity(), products);
                productList.setAdapter(adapter);
            }
        }, false, getActivity(), "").execute(getString(R.string.url) + "getProductsTezol.php?page=0");
    }

    /** Redraws the rows so that their cart counts are current. */
    public void updateCart() {
        // Before the first response there is no adapter, and the call does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Home) getActivity()).resumeCartHelper();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((Home) getActivity()).pauseCartHelper();
    }
}
