/*
 * Lists sellers from the server in a vertical RecyclerView, with featured shops ahead of the rest,
 * and filters the shown list by the text typed in a search box. onCreate reads an optional
 * category id, requests the shop list and sets up the toolbar, whose sort button opens a list of
 * sort choices. Two of the choices set sortParam, drop the adapter and reload at once. The
 * "nearest" choice first checks location permission and GPS, and applies a latitude/longitude sort
 * only after a fix arrives and the user confirms a dialog. Location updates stop after the first
 * fix and when the activity is destroyed.
 */
package com.obtedor.laptez;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.CityPrefs;
import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.LocationHelper;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.ResponseListener;
import com.obtedor.laptez.Util.Shop;

import java.util.ArrayList;
import java.util.List;

public class Shops extends AppCompatActivity {
    RecyclerView shopList;
    LinearLayoutManager layoutManager;
    ShopAdapter shopAdapter;
    Bundle extras;
    Typeface typeface;
    TextView loadingText;
    Boolean hasMore;
    /**
     * Sent as "0" when the intent carries no catId extra.
     */
    String categoryId = "0";
    CityPrefs cityPrefs;
    /**
     * Empty means the server's default order; otherwise a query fragment starting with '&' that
     * loadShops appends unchanged.
     */
    String sortParam = "";
    LocationHelper gpsLocator;
    LocationManager locationManager = null;
    LocationListener locationListener;

    /**
     * Hides the location spinner and asks whether to sort by distance. On "yes" the coordinates go
     * into the sort fragment, for example "&sort=nearest&lat=35.7&lon=51.4". The adapter is
     * cleared so that showShops builds a new one from the reloaded list.
     */
    private void showNearestShopsDialog(final double lat, final double lon) {
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("موقعیت جغرافیایی ثبت شد، آیا مایل به نمایش نزدیکترین فروشگاه ها به مکان فعلی هستید؟");
        builder.setPositiveButton("بله",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sortParam = "&sort=nearest&lat=" + lat + "&lon=" + lon;
                        shopAdapter = null;
                        shopList.setAdapter(null);
                        loadShops();
                    }
                });
        builder.setNegativeButton("نه",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The dialog's message and button views exist only after show(), so styling happens after
        // builder.show().
        AlertDialog alert = builder.show();
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.RIGHT);
        messageText.setTypeface(typeface);
        Button b1 = (Button) alert.findViewById(android.R.id.button1);
        b1.setTypeface(typeface);
        Button b2 = (Button) alert.findViewById(android.R.id.button2);
        b2.setTypeface(typeface);

    }

    /**
     * Returns true only if every listed permission is granted. A null context or a null or empty
     * array returns true without checking anything.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Orders the parsed shops with those whose featured is 1 first, keeping the server order
     * within each group. Featured flags [0,1,0,1] give the order of indexes 1, 3, 0, 2. Shops with
     * any other featured value are left out of the shown list.
     */
    private void showShops(String result) {
        List<Shop> shops = FontLoader.parseShops(result);
        if (shops != null) {
            // featured shops first, then the rest
            List<Shop> sortedShops = new ArrayList<>();
            for (int i = 0; i < shops.size(); i++) {
                if (shops.get(i).featured == 1)
                    sortedShops.add(shops.get(i));
            }
            for (int i = 0; i < shops.size(); i++) {
                if (shops.get(i).featured == 0)
                    sortedShops.add(shops.get(i));
            }
            // The empty message is based on the size of the parsed list.
            int shopLength = shops.size();
            // A list is applied only when no adapter exists; the sort handlers clear the adapter
            // before reloading so that the new order is shown.
            if (shopAdapter == null) {
                shopAdapter = new ShopAdapter(this, sortedShops);
                shopList.setAdapter(shopAdapter);
                if (shopLength == 0) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText("موردی یافت نشد....");
                }
            }
        } else {
            // A reply that does not parse into a list also shows the no-results text.
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText("موردی یافت نشد....");
        }
    }

    /**
     * Reuses the position dialog layout with only its list visible and offers three sort choices.
     * The width is set to match the parent after show(), once the dialog window is in place.
     */
    private void showSortDialog() {
        final Dialog positions = new Dialog(this, R.style.DialogStyler);
        positions.setContentView(R.layout.positon);
        ProgressBar pb = positions.findViewById(R.id.progress);
        ListView posList = positions.findViewById(R.id.poslist);
        posList.setVisibility(View.VISIBLE);
        TextView dummy = positions.findViewById(R.id.tvpos);
        dummy.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(positions.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        positions.show();
        positions.getWindow().setAttributes(layoutParams);
        String[] sorts = new String[]{"نزدیکترین", "محبوبترین", "متنوع ترین"};
        posList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sorts));
        posList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 starts the location flow, which reloads later through the
                // confirmation dialog; positions 1 and 2 set a fixed sort and reload at once.
                switch (position) {
                    case 0:
                        requestLocation();
                        break;
                    case 1:
                        sortParam = "&sort=likes";
                        break;
                    case 2:
                        sortParam = "&sort=tanavo";
                        break;
                }
                // Only the fixed sorts reload here; the nearest sort reloads only if the user
                // confirms the later dialog.
                if (position > 0) {
                    shopAdapter = null;
                    shopList.setAdapter(null);
                    loadShops();
                }
                positions.dismiss();
            }
        });
    }

    /**
     * Shows the shop search box and filters the current adapter by the trimmed text. Edits made
     * before any shop list has arrived are ignored.
     */
    private void setupSearchBox() {
        final AutoCompleteTextView et = findViewById(R.id.search_shop);
        et.setVisibility(View.VISIBLE);
        et.setTypeface(typeface);
        // A one-element array lets the anonymous watcher change the flag, since captured locals
        // must be effectively final. Every text change filters.
        final boolean[] init = {false};
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!init[0]) {
                    if (shopAdapter != null) {
                        String f = et.getText().toString().trim();
                        shopAdapter.filter(f);

                    }
                } else {
                    init[0] = false;
                }
            }
        });
    }

    /**
     * Sets the title from the "onvan" extra or a default, hides the generic search field and logo,
     * and shows the sort button that opens the sort dialog.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        FontLoader appBar = new FontLoader(this);
        appBar.setTitle(extras != null && extras.getString("onvan") != null ? extras.getString("onvan") : "فروشندگان");
        FontLoader.refreshSession(this);
        appBar.setupBack();
        appBar.setupLogo();
        appBar.applyStyle();
        findViewById(R.id.search_et).setVisibility(View.GONE);
        findViewById(R.id.imglogo).setVisibility(View.GONE);
        findViewById(R.id.sort).setVisibility(View.VISIBLE);
        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });
    }

    /**
     * cityPrefs is created here, and onCreate calls this before loadShops because the request URL
     * reads cityPrefs.cityId.
     */
    private void initViews() {
        typeface = FontLoader.getBoldTypeface(this);
        loadingText = (TextView) findViewById(R.id.loading);
        loadingText.setTypeface(typeface);
        shopList = (RecyclerView) findViewById(R.id.rc_shops);
        layoutManager = new LinearLayoutManager(this);
        shopList.setLayoutManager(layoutManager);
        setupSearchBox();
        cityPrefs = new CityPrefs(this);
    }

    private void loadShops() {
        // A ten-digit value from 1000000000 to 9999999999: Math.random() in [0, 1) times 9e9,
        // floored, gives 0 to 8999999999, and 1e9 is added. It is sent as n, so each request URL
        // is different.
        long rnd = (long) Math.floor(Math.random() * 9000000000d) + 1000000000l;
        HttpTask fetchTask = new HttpTask(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                // The loading text is hidden on any reply; showShops shows it again with the
                // no-results message when the list is empty.
                loadingText.setVisibility(View.GONE);
                if (result.equals("errordade")) {
                    MessageHelper.show(Shops.this, getString(R.string.problem));
                } else {
                    showShops(result);
                    hasMore = false;
                }
            }
        }, false, this, "");
        // The URL combines the category, the current sortParam, the stored city id and page 0.
        fetchTask.execute(getString(R.string.url) + "/sellers/getShops.php?n=" + rnd + "&catId=" + categoryId + sortParam + "&cityId=" + cityPrefs.cityId + "&page=" + 0);
    }

    /**
     * From API 23 (M) location permissions are checked at runtime; on older versions startLocation
     * is called directly.
     */
    private void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        } else {
            startLocation();
        }
    }

    /**
     * When every listed permission is already held, location starts at once; otherwise the request
     * uses code 1, which onRequestPermissionsResult handles.
     */
    private void requestLocationPermission() {
        String permission1 = "android.permission.ACCESS_FINE_LOCATION";
        String permission2 = "android.permission.ACCESS_FINE_LOCATION";
        String permission3 = "android.permission.ACCESS_COARSE_LOCATION";
        String[] permissions = new String[]{permission1, permission2, permission3};
        if (!hasPermissions(Shops.this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestLocationPermission();
            }
        }
    }

    /**
     * Can be called when nothing has started: each location source is null-checked and exceptions
     * from removeUpdates are caught and ignored.
     */
    private void stopLocation() {
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        if (gpsLocator != null)
            gpsLocator.stop();
        try {
            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
        } catch (Exception ex) {

        }
    }

    /**
     * If the GPS provider is on, shows the spinner and starts LocationHelper. The callback opens
     * the confirmation dialog and then stops location, so only the first fix is used. If GPS is
     * off, a dialog offers to open the location settings screen, and location is not restarted
     * when the user returns.
     */
    public void startLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
            gpsLocator = new LocationHelper();
            gpsLocator.start(this, new LocationHelper.LocationCallback() {
                @Override
                public void onLocation(LocationHelper.LocationFix location) {
                    showNearestShopsDialog(location.latitude, location.longitude);
                    stopLocation();
                }
            });
            MessageHelper.show(this, "در حال به دست آوردن موقعیت جغرافیایی");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("جی پی اس خاموش است. آیا میخواهید روشن کنید؟");
            builder.setPositiveButton("بله",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The provider is checked again when the button is pressed, so the
                            // settings screen opens only if GPS is still off.
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        }
                    });
            builder.setNegativeButton("خیر",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.show();
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.RIGHT);
            messageText.setTypeface(typeface);
        }
    }

    /**
     * The status bar color is set before super.onCreate. Extras are read before initViews and
     * loadShops because categoryId goes into the first request URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FontLoader.setStatusBarColor(this, ContextCompat.getColor(this, R.color.gray));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_shops);
        extras = getIntent().getExtras();
        if (extras != null && extras.getString("catId")!=null)
            categoryId =  extras.getString("catId");
        initViews();
        loadShops();
        setupToolbar();
    }

    /**
     * Stops the spinner and any location updates when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation();
    }

    /**
     * A new Analytics object is created on every start and not kept in a field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new Analytics(this);
    }


    /**
     * The session is refreshed on every resume, in addition to the refresh done during toolbar
     * setup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FontLoader.refreshSession(this);
    }
}
