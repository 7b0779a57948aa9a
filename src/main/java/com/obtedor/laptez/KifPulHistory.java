/*
 * Shows the user's wallet balance and a paged transaction list fetched from getKifPulHistory.php.
 * onCreateView inflates the layout, and onActivityCreated binds the views, adds a scroll listener
 * and loads page 0. The listener requests the next page when the list nears its end. Each response
 * sets the balance from its JSON "mojudi" field and adds the parsed rows, and a page of at least
 * 50 rows means another may follow. The loading flag stops the listener from starting a second
 * request while one is running.
 */
package com.obtedor.laptez;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.ResponseListener;
import com.obtedor.laptez.adapter.KifPulAdapter;
import com.obtedor.laptez.adapter.KifPulItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KifPulHistory extends Fragment {


    private RecyclerView recyclerView;
    private TextView  balanceText;

    private LinearLayoutManager layoutManager;
    private View rootView;
    private ProgressBar progressBar;
    private Activity activity;
    private KifPulAdapter adapter;
    /**
     * Null until the first request starts. The scroll listener loads nothing while it is null or
     * true.
     */
    private Boolean loading;
    private Boolean hasMore = false;
    private int page = 0;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private int lastLoadedCount = 0;
    /**
     * How many rows from the end the next page is requested.
     */
    private int loadThreshold = 5;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initViews();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (hasMore && totalItemCount > lastLoadedCount) {
                    lastLoadedCount = totalItemCount;
                }
                // For example, with 50 rows, 10 visible and the first visible at 36, 40 <= 41, so
                // page 1 is requested when hasMore is true.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + loadThreshold)) {
                    if (loading != null && !loading)
                        if (hasMore) {
                            page += 1;
                            // Start fetching new data!
                            loadPage();
                        }
                }
            }
        });

        loadPage();
    }

    private void initViews() {

        progressBar=(ProgressBar)rootView.findViewById(R.id.pg_kifpul);
        balanceText = rootView.findViewById(R.id.tv_kifmojudi);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rc_kifpul);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        progressBar.bringToFront();
        rootView.findViewById(R.id.cardView2).bringToFront();
        final CardView  mojudi=(CardView )rootView.findViewById(R.id.cv_addmojudi);
        mojudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddBalance();
            }
        });
        mojudi.bringToFront();

    }



    private void showEmptyState() {

        TextView empty = rootView.findViewById(R.id.tv_kifpul_stat);
        empty.setVisibility(View.VISIBLE);
        empty.setText("تراکنشی انجام نشده است");
        recyclerView.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater
                              inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.act_kifpul, container, false);

        return rootView;
    }


    private void loadPage() {
        if (page == 0) { // first page: start with a fresh adapter
            adapter = null;
            recyclerView.setAdapter(null);
        }
        loading = true;
        // A random 10-digit value, from 1000000000 up to 9999999999, is sent with each request as
        // n.
        long u = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
        HttpTask taskSend = new HttpTask(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                // The literal "errordade" marks a failed request. Both branches clear loading and
                // hide the spinner.
                if (result.equals("errordade")) {
                    MessageHelper.show(activity, getString(R.string.problem));
                    if (page > 0) page -= 1; // the next scroll asks for the failed page again
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                }else {
                    showHistory(result);
                    loading=false;
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, false, activity, "");
        // The page number is appended after a literal 0, so page 2 is sent as page=02.
        taskSend.execute(getString(R.string.url) + "/getKifPulHistory.php?uid="
                + FontLoader.getUid(activity) + "&n=" + u + "&page=" + 0 +page);
    }


    private void showHistory(String result){

        // A balance parse error is logged, and the list is still parsed from the same text.
        try {
            JSONObject json=new JSONObject(result);
            balanceText.setText("اعتبار کیف پول : "+ FontLoader.formatPrice(json.optString("mojudi"))+" تومان ");
            balanceText.bringToFront();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<KifPulItem> list = FontLoader.parseKifPulHistory(result);
        if (list != null) {
            // Fewer than 50 rows marks the last page.
            hasMore = !(list.size() < 50);
            // Later pages append to the existing adapter and return. An empty later page adds
            // nothing and leaves the list as it is.
            if (adapter != null) {
                if (list.size() > 0)
                    adapter.addItems(list);
                return;
            }
            adapter = new KifPulAdapter(activity, list);
            recyclerView.setAdapter(adapter);
            // A first page with no rows, or a null parse result, falls through to the empty state.
            if (list.size() != 0) {
                recyclerView.setVisibility(View.VISIBLE);
                return;
            }
        }
        showEmptyState();
    }


    public void openAddBalance() {
        FontLoader.openAddBalance(activity);
    }
}
