/*
 * Hosts the shop's main screen. A bottom bar and a cart summary strip switch among the wallet
 * history, categories, home and cart fragments, which all live in one container and are shown or
 * hidden rather than replaced. onCreate sets up the views, reacts to the launch intent (a push
 * message, a link, or payment-return data), builds the bottom bar, then adds the fragments so that
 * only home is visible. currentFragment records which fragment is on screen, for selectTab and the
 * back button. The cart summary is re-read from CartStore on every resume and after a non-empty
 * scan. A barcode scanner can replace the whole content view once camera permission is granted.
 */
package com.obtedor.laptez;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.Result;
import com.obtedor.laptez.Util.AlertDialogBuilder;
import com.obtedor.laptez.Util.AppHelper;
import com.obtedor.laptez.Util.BottomBar;
import com.obtedor.laptez.Util.CartStore;
import com.obtedor.laptez.Util.CartUpdateListener;
import com.obtedor.laptez.Util.DialogCallback;
import com.obtedor.laptez.Util.MessageDialog;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.NetworkChecker;
import com.obtedor.laptez.Util.TabSelectListener;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class Home extends AppCompatActivity implements CartUpdateListener, ZXingScannerView.ResultHandler {
    private TextView priceText;
    private TextView countText;
    private BottomBar bottomBar;
    private Typeface typeface;
    FragmentManager fragmentManager;
    /**
     * True for 3000 ms after the first back press on the home tab. A second press in that window
     * finishes the task's activities.
     */
    private Boolean exitPending=false;
    private KifPulHistory kifPulFragment;
    private Sabad_s2 sabadFragment;
    private SabadKharid_s2 cartFragment;
    private CategoriesFragment categoriesFragment;
    private HomeFragment homeFragment;
    CartHelper cartHelper;
    /**
     * The fragment now shown. Every switch hides this one and must reassign it, or the next switch
     * would hide the wrong fragment.
     */
    Fragment currentFragment=null;
    /**
     * Read from a boolean resource. When true, an extra seller-cart fragment is added and tab 5
     * opens it instead of the single cart.
     */
    private Boolean multiSeller=false;

    /**
     * Set once the scanner replaces the content view. Back presses then go to onExit instead of
     * tab handling.
     */
    Boolean scannerOpen=false;
    ZXingScannerView scannerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs AppHelper as the process-wide handler only if one is not already set, so a
        // recreated activity keeps the existing instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof AppHelper)) {
            Thread.setDefaultUncaughtExceptionHandler(new AppHelper(this));

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);

        // Order matters. initViews creates fragmentManager and the fragments that setupFragments
        // adds, and setupBottomNavigation creates the bottomBar that selectTab uses.
        initViews();
        handleIncomingIntent();
        setupBottomNavigation();
        setupFragments();

        handleOpenTabExtra();

    }



    private void initViews() {
        // Tapping the cart summary strip opens tab 5, the cart, through the same path as a tab
        // selection.
        findViewById(R.id.frm_showsabad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(5);
            }
        });

        // Subscribes to the push topic named in resources only when the build's has_notification
        // flag is true.
        if(getResources().getBoolean(R.bool.has_notification)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.notificationId));
        }
        typeface=FontLoader.getTypeface(this);
        fragmentManager = getSupportFragmentManager();
        // The wallet, home and categories fragments are made here. The cart fragments are made in
        // setupFragments, so they stay null until it runs.
        kifPulFragment = new KifPulHistory();
        homeFragment = new HomeFragment();
        categoriesFragment = new CategoriesFragment();
        cartHelper=new CartHelper(this);

        multiSeller=getResources().getBoolean(R.bool.multiseller);

        priceText=(TextView)findViewById(R.id.tv_home_pricesabad);
        countText=(TextView)findViewById(R.id.tv_num_sabad);
    }


    @Override
    public void handleResult(Result result) {
        Toast.makeText(this,"کد محصول : "+result.getText(),Toast.LENGTH_LONG).show();


        // The camera stops on any result, including an empty one.
        if(scannerView!=null){
            scannerView.stopCamera();
        }
        // A null or empty text, or no connection, leaves the cart summary untouched. Only a
        // connected, non-empty scan refreshes it.
        if(result.getText()!=null && result.getText().length()>0){
            if (!NetworkChecker.isConnected(this)) {
                Toast.makeText(this, "اتصال اینترنت جهت انجام عملیات وجود ندارد", Toast.LENGTH_LONG).show();
                return;
            }
            updateCartSummary();
        }
    }


    /**
     * Forwards only when the helper exists and its view field is non-null. Otherwise the call does
     * nothing.
     */
    public void resumeCartHelper() {
        if(cartHelper!=null&& cartHelper.view !=null){
            cartHelper.resume();
        }
    }

    public void pauseCartHelper() {
        if(cartHelper!=null&&cartHelper.view !=null){
            cartHelper.pause();
        }
    }

    public void onExit() {
    }


    @Override
    public void updateCartSummary() {
        // cart updates
        try {
            // A failure inside the home fragment's cart refresh is logged and swallowed, so the
            // price and count below are still updated.
            if(homeFragment!=null) {
                homeFragment.updateCart();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // A new CartStore is opened on each call. The total goes through FontLoader.formatPrice,
        // and the count is shown as a plain number.
        CartStore cart = new CartStore(this);
        cart.open();
        priceText.setText(FontLoader.formatPrice(cart.getTotalPrice("0")));
        countText.setText(String.valueOf(cart.getCount()));

    }

    @Override
    protected void onResume() {
        // Refreshing on every resume picks up cart changes made while another activity was in
        // front.
        super.onResume();
        updateCartSummary();
    }


    public void setupBottomNavigation() {
        bottomBar = new BottomBar(this);
        // Labels and icons match by position: index 0 is wallet, 1 is categories and 2 is home.
        // These are the indexes selectTab handles for these tabs.
        bottomBar.setItems(new String[]{"کیف پول","دسته بندی","خانه"},new int[] { R.drawable.ic_bottom_kifpul,R.drawable.ic_bottom_cat, R.drawable.ic_bottom_home});
        bottomBar.setSelectedColor(Color.parseColor("#FA1B1C"));
        bottomBar.setTextColor(Color.WHITE);
        bottomBar.setIconColor(Color.WHITE);

        bottomBar.setOnTabSelectListener(new TabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                selectTab(index);
            }
        });

    }
    /**
     * Used only by the wallet tab. The other tabs use setStatusBarColors, and home sets no
     * colours, so it keeps whatever was last applied.
     */
    private void setBackgroundColors(){
        FontLoader.setStatusBarColor(this,ContextCompat.getColor(this,R.color.act_background));
        FontLoader.setTintColor(this,ContextCompat.getColor(this,R.color.gray));
    }
    private void setStatusBarColors(){
        FontLoader.setStatusBarColor(this,ContextCompat.getColor(this,R.color.white));
        FontLoader.setTintColor(this,ContextCompat.getColor(this,R.color.tint_color));
    }
    /**
     * uid is assigned on every call, before the switch and before onResume(), including when the cart is
     * already current. cartFragment must already have been created by setupFragments.
     */
    public void showCart(String uid) {
        cartFragment.uid=uid;
        if(currentFragment!=cartFragment) {
            setStatusBarColors();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(cartFragment);
            transaction.hide(currentFragment);
            transaction.commit();
            currentFragment=cartFragment;
        }
        cartFragment.onResume();
    }

    /**
     * Each case shows the target and hides currentFragment in one committed transaction, skipping
     * that when the target is already current, then refreshes the target. Example: from home,
     * selectTab(1) shows categories, hides home, calls onTabShown, then refresh. A second
     * selectTab(1) only calls refresh.
     */
    private void selectTab(int i) {
        bottomBar.select(i,false);
        switch (i) {
            case 0:
                fragmentManager.beginTransaction().hide(cartFragment);
                if(currentFragment!=kifPulFragment) {
                    setBackgroundColors();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(kifPulFragment);
                    transaction.hide(currentFragment);
                    transaction.commit();
                    currentFragment=kifPulFragment;
                }

                break;
            case 1:
                fragmentManager.beginTransaction().hide(cartFragment);
                if(currentFragment!=categoriesFragment) {
                    setStatusBarColors();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(categoriesFragment);
                    transaction.hide(currentFragment);
                    transaction.commit();
                    currentFragment=categoriesFragment;
                    // onTabShown runs only on an actual switch, while refresh below runs on every
                    // selection of this tab.
                    categoriesFragment.onTabShown();
                }
                categoriesFragment.refresh();

                break;
            case 2:
                fragmentManager.beginTransaction().hide(cartFragment);
                if(currentFragment!=homeFragment) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(homeFragment);
                    transaction.hide(currentFragment);
                    transaction.commit();
                    currentFragment=homeFragment;
                }
                homeFragment.refresh();
                break;
            case 5:
                // sabadFragment exists only when multiSeller was already true in setupFragments,
                // so this branch depends on that same flag.
                if(multiSeller){
                    if(currentFragment!=sabadFragment){
                        setStatusBarColors();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.show(sabadFragment);
                        transaction.hide(currentFragment);
                        transaction.commit();
                        currentFragment=sabadFragment;
                    }
                    sabadFragment.refresh();
                }else {
                    if (currentFragment != cartFragment) {
                        setStatusBarColors();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.show(cartFragment);
                        transaction.hide(currentFragment);
                        transaction.commit();
                    currentFragment = cartFragment;
                }
                    // onResume() runs even when the cart is already current.
                    cartFragment.onResume();
                }
                break;
            // Any other index, such as 3 or 4, only marks the bottom bar and leaves the shown
            // fragment as it is.
            default:
                break;
        }
    }
    /**
     * Fragments are added into frame_fragments in a fixed chain: categories, wallet, (seller
     * carts,) cart, home. Each transaction also hides the fragment added before it, and
     * home is added last.
     */
    private void setupFragments() {
        FragmentTransaction transaction;

        // Each add has its own transaction, committed in call order. The hide in each one targets
        // a fragment that an earlier transaction added.
        FragmentTransaction categoriesTransaction = fragmentManager.beginTransaction();
        categoriesTransaction.add(R.id.frame_fragments, categoriesFragment, "fragmet_cats");
        categoriesTransaction.hide(categoriesFragment);
        categoriesTransaction.commit();

        FragmentTransaction walletTransaction = fragmentManager.beginTransaction();
        walletTransaction.add(R.id.frame_fragments, kifPulFragment, "fragment_search");
        // This hides categories again rather than the wallet. The wallet stays visible until the
        // cart's transaction below hides it.
        walletTransaction.hide(categoriesFragment);
        walletTransaction.commit();

        // Both branches leave cartFragment set and the wallet hidden. With multiSeller, the seller
        // list sits between them and is hidden by the cart's transaction.
        if(multiSeller){
            sabadFragment=new Sabad_s2();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_fragments, sabadFragment, "fragment_sabads2");
            transaction.hide(kifPulFragment);
            transaction.commit();

            cartFragment =new SabadKharid_s2();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_fragments, cartFragment, "fragment_sabadKharid");
            transaction.hide(sabadFragment);
            transaction.commit();
        }else {
            cartFragment = new SabadKharid_s2();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_fragments, cartFragment, "fragment_sabadKharid");
            transaction.hide(kifPulFragment);
            transaction.commit();
        }

        // Home is the only fragment left visible. currentFragment is set to match, so the first
        // tab switch hides home.
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frame_fragments, homeFragment, "fragmet_Home");
        transaction.hide(cartFragment);
        transaction.commit();
        currentFragment=homeFragment;
    }


    /**
     * Replaces the whole activity layout with the scanner view, so the fragment container leaves
     * the screen. The result handler is set before the camera starts, so decodes reach
     * handleResult.
     */
    private void startScanner(){
        scannerView=new ZXingScannerView(this);
        setContentView(scannerView);
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        scannerOpen=true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void checkCameraPermission() {
        // Below Android 6 the camera permission is granted at install, so the scanner starts at
        // once. On newer versions it is requested with request code 2 if missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},2);
            } else{
                startScanner();

            }
        }else{
            startScanner();
        }
    }

    private void handleOpenTabExtra(){
        // Runs 500 ms later on the main thread, after onCreate has returned. Bundle.getInt returns
        // 0 for a missing key, so extras without a "for" entry select tab 0, the wallet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        try{
                            int open = extras.getInt("for");
                            selectTab(open);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                 }
        }, 500L);
    }



    /**
     * Three independent cases can all fire on one launch: a push-message dialog, an external link,
     * and payment-return data in the intent's data string.
     */
    private void handleIncomingIntent(){

        Intent intent = getIntent();

        if(intent!=null) {
            // The dialog needs a "message" extra longer than 3 characters. Its title comes from
            // the "onvan" extra, and button 1 closes it.
            if (intent.getExtras() != null && intent.getStringExtra("message") != null && intent.getExtras().getString("message").length()>3) {
                final MessageDialog messageDialog = new MessageDialog(this, intent.getStringExtra("onvan"), intent.getStringExtra("message"));
                messageDialog.setType(MessageDialog.TYPE_NORMAL);
                messageDialog.setPositiveButton("بستن");
                messageDialog.setCallback(new DialogCallback() {
                    @Override
                    public void onButtonClicked(int i) {
                        if(i==1){
                            messageDialog.dismiss();
                        }
                    }
                });
                messageDialog.show();
            }
            // Both "link" and "linktype" must be present. FontLoader.openLink receives them as
            // given.
            if(intent.getStringExtra("link")!=null && intent.getStringExtra("linktype")!=null) {
                String linkType=intent.getStringExtra("linktype");
                FontLoader.openLink(this,intent.getStringExtra("link"),linkType);
            }
        }

        final String data = intent.getDataString();

        // the part after the last '=' holds the payment result or the order code
        if(data!=null) {
            try {
                // With no '=', lastIndexOf gives -1, so the whole string is used. For example,
                // "...?r=4521" yields "4521".
                final String resultData = data.substring(data.lastIndexOf("=") + 1);
                // Any result containing "false" counts as a failed payment. Button 1 closes the
                // dialog and opens the Order screen, and button 2 only closes it.
                if (resultData.contains("false")) {

                    final MessageDialog messageDialog = new MessageDialog(this, "وضعیت سفارش", "پرداخت موفقیت آمیز نبود و سفارش ثبت نشده است");
                    messageDialog.setType(MessageDialog.TYPE_ERROR);
                    messageDialog.setPositiveButton("نمایش سفارشات");
                    messageDialog.setNegativeButton("بستن");
                    messageDialog.setCallback(new DialogCallback() {
                        @Override
                        public void onButtonClicked(int i) {
                            switch (i){
                                case 1:
                                    messageDialog.dismiss();
                                    startActivity(new Intent(Home.this, Order.class));
                                    break;
                                case 2:
                                    messageDialog.dismiss();
                                    break;
                            }
                        }
                    });
                    messageDialog.show();

                } else if (resultData.length() > 0) {


                        // The cart is cleared only for an order code. -5 and -6 are wallet
                        // results, and -6 offers a button that opens tab 0.
                        if (!resultData.equals("-5") && !resultData.equals("-6")) {
                            CartStore cart = new CartStore(this);
                            cart.open();
                            cart.clear(FontLoader.getCartKey(this));
                        }

                        final AlertDialogBuilder builder = new AlertDialogBuilder(this, R.style.mydialog);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);


                        if (resultData.equals("-5")) {
                            builder.setMessage("کیف پول با موفقیت شارژ شد");
                            builder.setPositiveButton("تایید", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    builder.dismiss();
                                }
                            });
                        } else if (resultData.equals("-6")) {
                            builder.setMessage("علمیات شارژ کیف پول انجام نشد");
                            builder.setPositiveButton("تایید", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    builder.dismiss();
                                }
                            });
                            builder.setNegativeButton("نمایش کیف پول", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // the wallet history is a fragment, so show its tab
                                    builder.dismiss();
                                    selectTab(0);
                                }
                            });
                        } else {

                            // Any other non-empty value is shown as the order tracking code. The
                            // second button opens its invoice page in a full-screen dialog.
                            builder.setMessage(" خرید شما با موفقیت انجام شد . کد رهگیری سفارش شما " + resultData + " میباشد \nبا تشکر از خرید شما ");
                            builder.setPositiveButton("بستن", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    builder.dismiss();
                                }
                            });
                            builder.setNegativeButton("نمایش فاکتور", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    builder.dismiss();
                                    final Dialog dialog = new Dialog(Home.this, R.style.DialogStyler);
                                    dialog.setContentView(R.layout.act_page2);
                                    dialog.setTitle("وضعیت سفارش شما");
                                    dialog.setCancelable(false);
                                    final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
                                    final Button btnclose = (Button) dialog.findViewById(R.id.ok);
                                    btnclose.setVisibility(View.VISIBLE);
                                    btnclose.setText("بستن");
                                    btnclose.setTypeface(typeface);
                                    btnclose.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    final WebView webView = (WebView) dialog.findViewById(R.id.webView1);
                                    WebSettings webSettings = webView.getSettings();
                                    btnclose.bringToFront();
                                    webSettings.setDefaultTextEncodingName("utf-8");
                                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                                    webSettings.setSaveFormData(false);
                                    webSettings.setSupportZoom(true);
                                    webSettings.setDisplayZoomControls(false);
                                    webSettings.setBuiltInZoomControls(true);
                                    // The same value is sent as both id and codRah. For example,
                                    // code 4521 loads
                                    // admin/printData.php?id=4521&codRah=4521&fromApp=true under
                                    // the url string resource.
                                    webView.loadUrl(getString(R.string.url) + "admin/printData.php?id=" + resultData + "&codRah=" + resultData + "&fromApp=true");
                                    // The spinner is hidden right after the load starts, not when
                                    // the page finishes.
                                    progressBar.setVisibility(View.GONE);
                                    webView.setWebViewClient(FontLoader.getWebViewClient(Home.this));
                                    // Copies the window's attributes and sets both sizes to
                                    // MATCH_PARENT. They are applied only after show(), once the
                                    // window is up.
                                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                                    wmlp.copyFrom(dialog.getWindow().getAttributes());
                                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                                    dialog.show();
                                    dialog.getWindow().setAttributes(wmlp);
                                }
                            });
                        }
                        builder.show();
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onBackPressed() {

        // Back is handled in priority order: scanner open, then an open cart helper, then a
        // non-home tab, then the two-press exit. With the scanner open, back only calls onExit.
        if(scannerOpen){
            onExit();
        }else if(cartHelper!=null&& cartHelper.isOpen()){
            cartHelper.close();
        } else if (currentFragment != homeFragment) {
            showHomeTab();
        } else {

            // A press within 3000 ms of the previous one calls finishAffinity. Otherwise the exit
            // message is shown and the flag is armed until the delayed reset clears it.
            if (exitPending) {
                ActivityCompat.finishAffinity(this);
                super.onBackPressed();
            } else {
                MessageHelper.show(this, getString(R.string.exit));
                exitPending = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granting request 2 re-runs the check, which now finds the permission and starts the
        // scanner. A denial or an empty result does nothing.
        if(requestCode==2 && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            checkCameraPermission();
        }
    }



    /**
     * Used by the back button to return to tab 2, home.
     */
    public void showHomeTab() {
        selectTab(2);
    }
}
