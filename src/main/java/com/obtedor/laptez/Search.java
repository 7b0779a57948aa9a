/*
 * Runs a product search as the user types, speaks or submits a query, and shows the server's reply
 * either in a paged product grid or, when the multiseller resource flag is set, in a seller
 * container inside a scroll view. Text edits, the keyboard's search action and voice results each
 * drop the current adapter and reset the page before calling search. search cancels any running
 * request and starts a new one, sending the text and an optional category id from the launching
 * intent to a base URL that onCreate builds. In grid mode a scroll listener increments page and
 * searches again near the end of the list, gated by loading and hasMore, which the response
 * callback updates.
 */
package com.obtedor.laptez;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.CartUpdateListener;
import com.obtedor.laptez.Util.CityPrefs;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.MultiSellerAdapter;
import com.obtedor.laptez.Util.Product;
import com.obtedor.laptez.Util.RegisterFetchTask;
import com.obtedor.laptez.Util.ResponseListener;
import com.obtedor.laptez.Util.RtlGridLayoutManager;
import com.obtedor.laptez.Util.SearchInitializer;

import java.util.ArrayList;
import java.util.List;

public class Search extends AppCompatActivity implements CartUpdateListener {
    private LinearLayout beforeSearchLayout;
    NestedScrollView scrollView;
    RecyclerView productList;
    ImageView progressView;
    Bundle extras;
    List<Product> results;
    ProductAdapter productAdapter;
    TextView emptyText;
    EditText searchField;
    AsyncTask<String, Void, String> searchTask;
    MultiSellerAdapter multiSellerAdapter;
    RtlGridLayoutManager gridLayoutManager;
    /**
     * Boxed Boolean that stays null until the first search starts; the paging listener treats null
     * as busy, so no page is requested before any search has run.
     */
    Boolean loading;
    /**
     * Scratch values written by the scroll listener on each scroll event and read only within that
     * same callback.
     */
    int pastVisibleItems, visibleItemCount, totalItemCount;
    NestedScrollView nestedScrollView;
    String baseUrl;
    /**
     * Recomputed on every grid response, so a later full page turns paging back on.
     */
    Boolean hasMore = true;
    /**
     * Zero-based page index appended to the request URL; it returns to 0 only when an existing
     * adapter is discarded for a new query, and the scroll listener increments it.
     */
    int page = 0;
    /**
     * Margin used by the paging test: with 100 loaded items and 8 on screen, a first visible
     * position of 87 or more gives 92 <= 92 or better and requests the next page.
     */
    private int scrollThreshold = 5;
    private SearchInitializer initializer;

    /**
     * Rebinds the search input listeners, hides the soft keyboard if a view has focus, then asks
     * the initializer to refresh. initializer is assigned at the end of onCreate, so this needs
     * onCreate to have finished.
     */
    @Override
    public void updateCartSummary() {
        setupSearchInput();
        // getCurrentFocus returns null when nothing has focus, so the keyboard is hidden only when
        // there is a window token to hide it from.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        initializer.refresh();
    }

    /**
     * Wires up to three entry points into search: every text edit, the keyboard's search action,
     * and a voice button when that is enabled.
     */
    private void setupSearchInput() {
        ImageView barcode = (ImageView) findViewById(R.id.barcode);
        // The barcode icon is hidden whenever this boolean resource is true.
        if (getResources().getBoolean(R.bool.ForGooglePlay))
            barcode.setVisibility(View.GONE);
        searchField = (EditText) findViewById(R.id.search_et2);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the adapter and returning to page 0 makes the next response build a
                // fresh ProductAdapter for the new query instead of updating the old one.
                if (productAdapter != null) {
                    productAdapter = null;
                    page = 0;
                }
                // Runs on every keystroke; search clears the results for empty text and sends no
                // request for a single character.
                search(s.toString());
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (productAdapter != null) {
                        productAdapter = null;
                        page = 0;
                    }
                    Search.this.search(searchField.getText().toString());
                    // The keyboard is hidden both through the window's soft input state and by
                    // toggling it through InputMethodManager.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });
        // The voice button is shown only when the flag is on and the layout contains the view,
        // because findViewById returns null otherwise.
        if (getResources().getBoolean(R.bool.enable_voice_search) && (findViewById(R.id.voicesearch) != null)) {
            ImageView voicesearch = (ImageView) findViewById(R.id.voicesearch);
            voicesearch.setVisibility(View.VISIBLE);
            voicesearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startVoiceSearch();
                }
            });
        }
    }

    /**
     * Installed only in grid mode. The callback reads the RecyclerView's child count and the grid
     * layout manager's positions to decide whether to fetch the next page.
     */
    private void setupScrollPaging() {
        nestedScrollView.setOnScrollChangeListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onScrollChange(int firstVisibleItem, int totalItemCount) {
                visibleItemCount = productList.getChildCount();
                Search.this.totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = findFirstVisibleItemPosition();
                if ((Search.this.totalItemCount - visibleItemCount) <= (pastVisibleItems + scrollThreshold)) {
                    // loading null means no search yet and true means a request is in flight;
                    // hasMore is false after a short page, so paging stops.
                    if ((loading != null) && !loading && hasMore) {
                        page++;
                        search(searchField.getText().toString());
                    }
                }
            }
        });
    }
    /**
     * Looks up views, reads the intent extras used later by search, and sizes the product grid to
     * the screen.
     */
    private void initViews() {
        scrollView = (NestedScrollView) findViewById(R.id.scl_search);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nested);
        extras = getIntent().getExtras();
        progressView = (ImageView) findViewById(R.id.progressBar);
        Typeface typeface = FontLoader.getTypeface(this);
        beforeSearchLayout = findViewById(R.id.beforesearch);
        productList = (RecyclerView) findViewById(R.id.products);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Columns are the screen width in dp divided by the prod_grid_width resource, rounded:
        // 1080 px at density 3 gives 360 dp, and a width of 120 gives 3 columns.
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth / getResources().getInteger(R.integer.prod_grid_width));
        gridLayoutManager = new RtlGridLayoutManager(this, columns);
        productList.setLayoutManager(gridLayoutManager);
        emptyText = (TextView) findViewById(R.id.tv1);
        emptyText.setTypeface(typeface);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }



    private int findFirstVisibleItemPosition() {
        return gridLayoutManager.findFirstVisibleItemPosition();
    }


    /**
     * Chooses by text length. Empty text resets to the pre-search view and cancels the running
     * task. A single character only hides the pre-search layout. Two or more characters start a
     * request for the current page.
     */
    public void search(String text) {
        // Local variable that shadows the field of the same name; the response callback captures
        // this local.
        final LinearLayout beforeSearchLayout = (LinearLayout) findViewById(R.id.beforesearch);
        beforeSearchLayout.setVisibility(View.GONE);
        if (text.length() == 0) {
            productAdapter = null;
            if (searchTask != null)
                searchTask.cancel(true);
            productList.setAdapter(null);
            beforeSearchLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
        else if (text.length() >= 2) {
            progressView.setVisibility(View.VISIBLE);
            // Cancels the request still running, so only the newest one is in flight.
            if (this.searchTask != null)
                searchTask.cancel(true);
            // Set before the request so the scroll listener does not start another page while this
            // one is pending.
            loading = true;
            // Uri.Builder encodes the text and optional category into a query string that is
            // passed to the task separately from the URL; text "ab" with catId "7" gives
            // "search=ab&catId=7".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("search", text);
            if (extras != null && extras.getString("catId") != null) {
                builder.appendQueryParameter("catId", extras.getString("catId"));
            }
            String query = builder.build().getEncodedQuery();
            searchTask = new RegisterFetchTask(new ResponseListener() {
                @Override
                public void onResponse(String result) {
                    loading = false;
                    // The flag is checked before the error string, so the later branches run only
                    // in grid mode. Here results go into MultiSellerAdapter's container, and an
                    // empty container shows the empty message.
                    if (getResources().getBoolean(R.bool.multiseller)) {
                        scrollView.setVisibility(View.VISIBLE);
                        productList.setVisibility(View.GONE);
                        multiSellerAdapter.loadResults(result);
                        if (multiSellerAdapter.container.getChildCount() == 0) {
                            emptyText.setText("موردی یافت نشد!");
                            emptyText.setVisibility(View.VISIBLE);
                            findViewById(R.id.beforesearch).setVisibility(View.VISIBLE);
                        }
                    }
                    else if (result.equals("errordade")) {
                        MessageHelper.show(Search.this, "اتصال اینترنت خود را بررسی کنید");
                    } else {
                        results = FontLoader.parseProducts(result);
                        // Fewer than 100 products, or a reply that does not parse, clears hasMore
                        // and stops scroll paging.
                        hasMore = results != null && results.size() >= 100;
                        if (results != null && results.size() > 0) {
                            beforeSearchLayout.setVisibility(View.GONE);
                            // The first response for a query creates and attaches the adapter;
                            // later pages keep it and call updateItems with the new page's list.
                            if (productAdapter == null) {
                                productAdapter = new ProductAdapter(Search.this, results);
                                productList.setAdapter(productAdapter);
                                productAdapter.setLoadingVisible(true);
                            } else
                                productAdapter.updateItems(results);
                        } else {
                            emptyText.setText("کالایی وجود ندارد!");
                            beforeSearchLayout.setVisibility(View.VISIBLE);
                        }

                    }
                    // The progress indicator is hidden on every response path, including errors.
                    progressView.setVisibility(View.GONE);
                }
            }, false, this, "", query);
            // baseUrl already ends in a '?' query from onCreate, so further parameters are joined
            // with '&'; page is read when the request starts.
            searchTask.execute(baseUrl + "&for=search&uid=" + FontLoader.getUid(this) + "&page=" + page);

        }

    }

    /**
     * Asks the platform speech recognizer for Persian ("fa") input. If no activity handles the
     * intent, the exception is caught and a message is shown instead.
     */
    public void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
            startActivityForResult(intent, 1398);
        } catch (Exception e) {
            MessageHelper.show(this, "قابلیت سرچ صوتی روی دستگاه شما وجود ندارد");
        }
    }

    /**
     * Handles only request code 1398 with RESULT_OK and searches for the last string in the
     * recognizer's list. Setting the field afterwards also runs the text watcher with that same
     * text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1398 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (productAdapter != null) {
                productAdapter = null;
                page = 0;
            }
            search(matches.get(matches.size() - 1));
            searchField.setText(matches.get(matches.size() - 1));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initViews must run before setupSearchInput because the listeners use the looked-up views.
     * baseUrl is assigned before the optional initial search, so the first request URL is
     * complete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        initViews();
        setupSearchInput();

        // With the multi-city flag, the stored city id from CityPrefs is added to the base query.
        String city =
                getResources().getBoolean(R.bool.chand_shahre) ?
                        "?n=23323&cityId=" + new CityPrefs(this).cityId :
                        "?n=23323";
        // Multiseller mode uses its own endpoint and skips scroll paging; grid mode installs the
        // paging listener.
        if (getResources().getBoolean(R.bool.multiseller)) {
            multiSellerAdapter = new MultiSellerAdapter(this);
            multiSellerAdapter.sellerMode = true;
            baseUrl = getString(R.string.url) + "/getSearchMarketPlace.php" + city;
        }
        else {
            baseUrl = getString(R.string.url) + "/getProductsTezol.php" + city;
            setupScrollPaging();
        }
        // A "search" extra fills the field and runs that search; setText also triggers the text
        // watcher.
        if (extras != null && extras.getString("search") != null) {
            searchField.setText(extras.getString("search"));
            search(extras.getString("search"));
        }
        // updateCartSummary() delegates to this initializer.
        initializer = new SearchInitializer(this);
    }
}
