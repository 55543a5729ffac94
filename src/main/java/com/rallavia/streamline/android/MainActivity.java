/*
 * Runs a single-activity web browser built entirely in code around one WebView, aimed at pages
 * with video players. The address fields, bookmarks sheet and menus feed URLs into the WebView.
 * The WebViewClient filters navigations and resource requests by host and, after each load,
 * injects scripts for zoom, ad filtering and a cross-frame media bridge. A 900 ms poll on the
 * main-thread handler reads media state from the page into a native media bar, whose buttons send
 * commands back through injected JavaScript. Preferences and bookmarks share one SharedPreferences
 * file, and three fullscreen modes (the WebView's custom view, an expanded embedded player and a
 * chrome-less page) share back handling and window-inset padding.
 */
package com.rallavia.streamline.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
  /**
   * One preferences file holds dark_mode, ad_blocking, zoom and the bookmarks JSON array stored
   * under BOOKMARKS_KEY. readPreferences, persistBookmarks and the menu handlers all open it by
   * this name, so renaming either constant leaves earlier saved data unread.
   */
  private static final String PREFS = "guru_streamline", BOOKMARKS_KEY = "bookmarks";
  /**
   * Fetched by checkForUpdates through fetchJson. The JSON object must carry an integer
   * versionCode and may carry versionName and an apkUrl; the apkUrl is offered for download only
   * when it begins with https.
   */
  private static final String UPDATE_MANIFEST_URL =
      "https://appmaker.example/files/streamline-version.json";
  /**
   * Fetched by loadChangelog, which expects a versions array whose entries hold a versionName and
   * a changes object containing an it array of strings.
   */
  private static final String CHANGELOG_URL =
      "https://appmaker.example/files/streamline-changelog.json";
  /**
   * Item ids for the overflow menu built in showMenu and dispatched by its click listener. The
   * bookmark row menu uses its own ids 1 to 5 in a separate PopupMenu, so the two sets never meet
   * in one listener.
   */
  private static final int MENU_COPY_PAGE = 1;
  private static final int MENU_PAGE_LINKS = 2, MENU_BOOKMARK = 3, MENU_AD_BLOCK = 4,
      MENU_ZOOM_OUT = 5, MENU_ZOOM_IN = 6, MENU_THEME = 7, MENU_INFO = 8;
  /**
   * Sticky immersive mode: hides the status and navigation bars while laying content out as if
   * they were absent, so the bars reappear only briefly after a swipe. Every fullscreen mode
   * applies it, and leaving a mode replaces it with SYSTEM_UI_FLAG_VISIBLE.
   */
  private static final int IMMERSIVE_FLAGS =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
  /**
   * Page-side ad filter, run in the top document after every load. The window flag turns a second
   * run into a no-op, which is why onPageFinished follows it with an explicit control call. adUrl
   * resolves a URL against the page and matches its host against the list by equality, suffix or
   * substring, plus any host ending in .vip. adElement walks up from an element looking for
   * ad-like words in id, class or aria-label. Capturing click and submit listeners cancel matches,
   * and purge, rerun by a MutationObserver on every DOM change, removes matching frames and
   * scripts and unlinks matching anchors.
   */
  private static final String AD_GUARD_SCRIPT =
	  "(function(){if(window.__streamlineGuardInstalled)return;"
	      + "window.__streamlineGuardInstalled=true;"
	      + "const hosts=['landing-sisalpartner.sisal.it','uhmcxp.vip','doubleclick.net',"
	      + "'googlesyndication.com','googleadservices.com','adservice.','adnxs.com',"
	      + "'taboola.com','outbrain.com','popads.net','propellerads.com','exoclick.com',"
	      + "'trafficjunky.net','onclickads.net','adsterra.com','revcontent.com'];"
	      + "const adUrl=u=>{try{const h=new URL(u,location.href).hostname.toLowerCase();"
	      + "return h.endsWith('.vip')||hosts.some(x=>h===x||h.endsWith('.'+x)||h.includes(x));}"
	      + "catch(e){return false;}};"
	      + "let enabled=document.documentElement.dataset.streamlineAds!=='off';"
	      + "const adElement=e=>{for(let n=e;n&&n!==document;n=n.parentElement){"
	      + "const s=((n.id||'')+' '+(typeof n.className==='string'?n.className:'')+' '+"
	      + "(n.getAttribute?.('aria-label')||'')).toLowerCase();"
	      + "if(/(^|[\\s_-])(ad|ads|advert|advertisement|sponsor|banner)([\\s_-]|$)/.test(s))return true;}"
	      + "return false;};"
	      + "document.addEventListener('click',e=>{if(!enabled)return;"
	      + "const a=e.target?.closest?.('a[href]');if(adElement(e.target)||a&&adUrl(a.href)){"
	      + "e.preventDefault();e.stopImmediatePropagation();"
	      + "}},true);"
	      + "document.addEventListener('submit',e=>{if(enabled&&"
	      + "(adElement(e.target)||adUrl(e.target?.action||''))){"
	      + "e.preventDefault();e.stopImmediatePropagation();}},true);"
	      + "const purge=()=>{if(!enabled)return;"
	      + "document.querySelectorAll('[data-shb]').forEach(n=>n.remove());"
	      + "document.querySelectorAll('iframe[src],script[src],a[href]').forEach(n=>{const u=n.src||n.href;"
	      + "if(adUrl(u)){if(n.tagName==='A'){n.removeAttribute('href');n.removeAttribute('target');}else n.remove();}});};"
	      + "new MutationObserver(purge).observe(document,{childList:true,subtree:true});purge();"
	      + "const control=(a,v)=>{if(a==='ads'){enabled=!!v;"
	      + "document.documentElement.dataset.streamlineAds=enabled?'on':'off';purge();}"
	      + "if(a==='zoom'&&window===window.top)document.documentElement.style.zoom=v;"
	      + "document.querySelectorAll('iframe').forEach(f=>{try{f.contentWindow.postMessage({__streamlineCommand:true,action:a,value:v},'*');}catch(e){}});};"
	      + "window.addEventListener('message',e=>{if(e.data&&e.data.__streamlineCommand)control(e.data.action,e.data.value);});"
	      + "window.__streamlineControl=control;})();";
  /**
   * Receiving half of the media bridge, run in the top document after each load. It adds one
   * message listener per reachable window: the top one and each same-origin nested frame. A
   * __streamlineMedia message is accepted only when its origin passes trusted and its sender is
   * the content window of an iframe whose src has that same origin. Accepted data lands in
   * window.__streamlineRemoteMedia, which pollMediaNow returns when no local media element exists.
   * Rebinding every 500 ms picks up frames added or reloaded later, and the per-window and
   * per-frame flags keep listeners from stacking.
   */
  private static final String TOP_MEDIA_BRIDGE_SCRIPT =
      "(function(){if(window.__streamlineMediaBridge)return;"
          + "window.__streamlineMediaBridge=true;"
          + "const trusted=o=>o==='https://vixcloud.cc'||o.endsWith('.vixcloud.cc');"
          + "const bind=w=>{try{if(!w.__streamlineMediaListener){"
          + "w.__streamlineMediaListener=true;"
          + "w.addEventListener('message',e=>{if(!e.data||!e.data.__streamlineMedia||!trusted(e.origin))return;"
          + "let ok=false;for(const f of w.document.querySelectorAll('iframe')){try{"
          + "if(f.contentWindow===e.source&&new URL(f.src).origin===e.origin)ok=true;}"
          + "catch(x){}}if(ok){window.__streamlineRemoteMedia=e.data;"
          + "w.__streamlineRemoteMedia=e.data;}});}"
          + "for(const f of w.document.querySelectorAll('iframe')){"
          + "if(!f.__streamlineLoadListener){f.__streamlineLoadListener=true;"
          + "f.addEventListener('load',()=>{try{bind(f.contentWindow);}catch(x){}});}"
          + "try{if(f.contentDocument)bind(f.contentWindow);}catch(x){}}"
          + "}catch(x){}};bind(window);setInterval(()=>bind(window),500);})();";
  /**
   * Sending half of the media bridge, registered in configureWebView as a document-start script
   * limited to the listed origins. Inside a nested frame it posts the player state (playing,
   * finite duration and time, rate) to its parent every 350 ms and on load. Commands are obeyed
   * only when they come from one of up to eight ancestor windows. play, pause, seek and rate map
   * to player calls, and non-finite values are ignored. fullscreen tries the player's own
   * fullscreen button, then its API, then the video element's requestFullscreen.
   */
  private static final String FRAME_MEDIA_BRIDGE_SCRIPT =
	  "(function(){if(window.__streamlineJwBridge)return;"
	      + "window.__streamlineJwBridge=true;"
	      + "const parentWindow=window.parent;"
		  + "const getPlayer=()=>{try{return typeof window.jwplayer==='function'?window.jwplayer():null;}"
		  + "catch(e){return null;}};"
	      + "const report=()=>{if(window===window.top)return;"
		  + "const p=getPlayer();if(!p||typeof p.getDuration!=='function')return;"
		  + "const d=p.getDuration(),t=p.getPosition();const data={"
	      + "__streamlineMedia:true,playing:p.getState()==='playing',"
		  + "duration:Number.isFinite(d)?d:0,time:Number.isFinite(t)?t:0,"
		  + "rate:typeof p.getPlaybackRate==='function'?p.getPlaybackRate():1,"
	      + "};parentWindow.postMessage(data,'*');};"
	      + "const command=e=>{let sourceWindow=parentWindow,fromAncestor=false;"
	      + "for(let i=0;i<8&&sourceWindow;i++){if(e.source===sourceWindow){fromAncestor=true;break;}"
	      + "try{if(sourceWindow===sourceWindow.parent)break;sourceWindow=sourceWindow.parent;}"
		  + "catch(x){break;}}"
	      + "if(!fromAncestor||!e.data||!e.data.__streamlineCommand)return;"
		  + "const p=getPlayer();if(!p)return;"
	      + "const a=e.data.action,v=Number(e.data.value);"
	      + "try{if(a==='play')p.play(true);else if(a==='pause')p.pause(true);"
	      + "else if(a==='seek'&&Number.isFinite(v))p.seek(v);"
		  + "else if(a==='rate'&&Number.isFinite(v)&&p.setPlaybackRate)p.setPlaybackRate(v);"
		  + "else if(a==='fullscreen'){const c=p.getContainer&&p.getContainer(),"
		  + "b=c&&(c.querySelector('.jw-icon-fullscreen')||"
		  + "c.querySelector('[aria-label*=Fullscreen i]')||"
		  + "c.querySelector('[title*=Fullscreen i]'));"
		  + "if(b){b.click();return;}if(p.setFullscreen){p.setFullscreen(true);return;}"
		  + "const m=c&&c.querySelector('video');if(m&&m.requestFullscreen){"
		  + "const r=m.requestFullscreen();if(r&&r.catch)r.catch(()=>{});}}}catch(x){}};"
	      + "window.addEventListener('message',command);"
	      + "setInterval(report,350);"
	      + "window.addEventListener('load',report);})();";
  /**
   * Bound to the main looper, so the media poll and the delayed player-bar check run on the UI
   * thread, where the views and the WebView may be touched.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Held in display order, newest first: saveBookmark inserts at index 0 and dragging reorders in
   * place. Bookmark does not override equals, so indexOf and remove on this list match by
   * identity, which the drag and delete code relies on.
   */
  private final ArrayList<Bookmark> bookmarks = new ArrayList<>();
  /**
   * Hosts whose resource requests shouldInterceptRequest answers with an empty body. isBlockedHost
   * matches a host that equals an entry or ends with a dot plus the entry, so subdomains are
   * caught but hosts that merely contain an entry are not. looksLikeAd, used for main-frame
   * navigations, keeps a separate and looser list.
   */
  private final Set<String> adDomains =
      new HashSet<>(Arrays.asList("doubleclick.net", "googlesyndication.com", "googleadservices.com",
          "adnxs.com", "adservice.google.com", "pagead2.googlesyndication.com", "taboola.com",
          "outbrain.com", "criteo.com", "imasdk.googleapis.com",
          "landing-sisalpartner.sisal.it", "uhmcxp.vip",
          "popads.net", "propellerads.com", "exoclick.com", "trafficjunky.net",
          "onclickads.net", "adsterra.com", "revcontent.com"));
  private FrameLayout root, webContainer, fullscreenContainer;
  private LinearLayout mainColumn, toolbar, addressRow, mediaBar, quickActions, bottomBar;
  private EditText addressField;
  private WebView webView;
  private ProgressBar progressBar;
  private View welcomePanel, customView;
  private EditText welcomeAddressField;
  private TextView pageTitle, clearAddressButton, nightModeButton, playButton, speedButton,
      mediaTime, mediaFullscreenButton;
  private SeekBar mediaSeek;
  private WebChromeClient.CustomViewCallback customViewCallback;
  private OnBackInvokedCallback fullscreenBackCallback;
  private ImageView bookmarkButton;
  private TextView welcomeHeadline, welcomeIntro, welcomeHint;
  /**
   * isDark and adBlocking come from preferences. customViewShowing, embeddedPlayerFullscreen and
   * pageFullscreen are the three fullscreen modes, checked in that order by the back handlers.
   * editingSeek stops updateMedia from moving the seek bar while the user is dragging it.
   */
  private boolean isDark, adBlocking, customViewShowing, mediaPlaying, editingSeek;
  private boolean pageFullscreen, embeddedPlayerFullscreen;
  /**
   * Saved when the embedded player is expanded and restored by exitEmbeddedPlayerFullscreen, so
   * leaving the mode returns to the earlier orientation and to the media bar visibility the page
   * had before.
   */
  private int orientationBeforeEmbeddedFullscreen;
  private boolean mediaBarWasVisibleBeforeFullscreen;
  /**
   * lastWebTouchX and lastWebTouchY hold the last touch-down point divided by the WebView scale.
   * These page coordinates are embedded into the long-press and player-expansion scripts for
   * elementFromPoint and iframe hit tests.
   */
  private float normalFontScale, lastWebTouchX, lastWebTouchY;
  /**
   * zoom is the CSS zoom applied to the page root, kept between 0.7 and 1.6 by changeZoom.
   * durationSeconds and currentSeconds mirror the last media state read by updateMedia and are
   * reset to 0 whenever no usable player is known.
   */
  private double zoom = 1.0, durationSeconds, currentSeconds;
  /**
   * Set first in onDestroy. The WebView lifecycle callbacks, the media poll and the delayed player
   * check test it, so callbacks that arrive late do not touch a destroyed WebView.
   */
  private boolean activityDestroyed;
  /**
   * Self-rescheduling poll, started in onCreate. Every 900 ms it reads media state while a page is
   * loaded and no custom view covers the screen, and it keeps reposting itself until the activity
   * is destroyed, even on ticks that skip the read.
   */
  private final Runnable mediaPoll = new Runnable() {
    @Override public void run() {
      if (!activityDestroyed && webView != null && !customViewShowing
          && webView.getUrl() != null) {
        pollMediaNow();
      }
      if (!activityDestroyed) handler.postDelayed(this, 900);
    }
  };

  /**
   * Order matters here. Preferences are read before the views are built because colors, ad state
   * and zoom come from them, and configureWebView needs the WebView that buildInterface creates.
   * The poll starts last, once the WebView exists.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Initial bar colors only; applyAppearance, called at the end of buildInterface, replaces them
    // with the theme's colors.
    getWindow().setStatusBarColor(Color.rgb(0, 24, 46));
    getWindow().setNavigationBarColor(Color.rgb(0, 24, 46));
    // ADJUST_RESIZE shrinks the window when the keyboard opens, so the address row and the welcome
    // field stay above it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    readPreferences();
    buildInterface();
    configureWebView();
    handler.post(mediaPoll);
  }

  /**
   * Defaults are light theme, ad blocking on and zoom 1. Bookmarks are parsed from the stored JSON
   * array; if an entry is malformed the loop stops there, keeping the bookmarks already added and
   * dropping the rest. A missing field becomes an empty string through optString.
   */
  private void readPreferences() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    isDark = prefs.getBoolean("dark_mode", false);
    adBlocking = prefs.getBoolean("ad_blocking", true);
    zoom = prefs.getFloat("zoom", 1f);
    String raw = prefs.getString(BOOKMARKS_KEY, "[]");
    try {
      JSONArray array = new JSONArray(raw);
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.getJSONObject(i);
        bookmarks.add(new Bookmark(item.optString("url"), item.optString("title"), item.optString("host")));
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * Builds the whole view tree in code. root holds mainColumn (toolbar, address row, progress bar,
   * web container, media bar, bottom bar), with fullscreenContainer layered above it for custom
   * views. updateNavigationState relies on the child order of addressRow, and showMenu uses the
   * toolbar's last child as its anchor.
   */
  private void buildInterface() {
    root = new FrameLayout(this);
    root.setBackgroundColor(surfaceColor());
    mainColumn = new LinearLayout(this);
    mainColumn.setOrientation(LinearLayout.VERTICAL);
    mainColumn.setBackgroundColor(surfaceColor());
    root.addView(mainColumn, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(14), dp(8), dp(10), dp(6));
    toolbar.setBackgroundColor(surfaceColor());
    mainColumn.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.gurustreamline_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    toolbar.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));

    pageTitle = new TextView(this);
    pageTitle.setText("Guru Streamline");
    pageTitle.setTextColor(primaryTextColor());
    pageTitle.setTextSize(18f);
    pageTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    pageTitle.setSingleLine(true);
    pageTitle.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams titleLp =
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    titleLp.setMargins(dp(10), 0, dp(5), 0);
    toolbar.addView(pageTitle, titleLp);

    // quickActions must stay the toolbar's last child, because showMenu anchors its popup there.
    // applyAppearance retints its first child as the favorites icon.
    quickActions = new LinearLayout(this);
    quickActions.setGravity(Gravity.CENTER);
    quickActions.setBackground(
        roundRect(isDark ? 0xff292b2e : 0xfff0f1f3, dp(24)));

    ImageView favorites = new ImageView(this);
    favorites.setImageResource(R.drawable.ic_bookmark_outline);
    favorites.setImageTintList(ColorStateList.valueOf(primaryTextColor()));
    favorites.setContentDescription("Apri i preferiti salvati");
    favorites.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    favorites.setPadding(dp(11), dp(9), dp(11), dp(9));
    favorites.setOnClickListener(v -> showBookmarks());
    quickActions.addView(favorites, new LinearLayout.LayoutParams(dp(42), dp(38)));
    quickActions.addView(iconButton("⋯", "Altre opzioni", this::showMenu),
        new LinearLayout.LayoutParams(dp(38), dp(38)));
    toolbar.addView(quickActions, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)));

    // Children go in a fixed order: bookmark icon at 0, back at 1, forward at 2, reload at 3, then
    // the address box. updateNavigationState dims indexes 1 and 2 by position, so inserting a view
    // before them changes which buttons get dimmed.
    addressRow = new LinearLayout(this);
    addressRow.setGravity(Gravity.CENTER_VERTICAL);
    addressRow.setPadding(dp(8), dp(4), dp(8), dp(8));
    mainColumn.addView(addressRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    bookmarkButton = new ImageView(this);
    bookmarkButton.setImageResource(R.drawable.ic_bookmark_outline);
    bookmarkButton.setImageTintList(ColorStateList.valueOf(primaryTextColor()));
    bookmarkButton.setContentDescription("Salva questa pagina nei preferiti");
    bookmarkButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    bookmarkButton.setPadding(dp(4), dp(9), dp(4), dp(9));
    bookmarkButton.setOnClickListener(v -> saveBookmark());
    addressRow.addView(bookmarkButton, new LinearLayout.LayoutParams(dp(30), dp(42)));
    addressRow.addView(iconButton("‹", "Indietro", () -> { if (webView.canGoBack()) webView.goBack(); }),
        new LinearLayout.LayoutParams(dp(30), dp(42)));
    addressRow.addView(iconButton("›", "Avanti", () -> { if (webView.canGoForward()) webView.goForward(); }),
        new LinearLayout.LayoutParams(dp(30), dp(42)));
    // One button both stops and reloads. While progress is below 100 a load is in flight and gets
    // stopped; at 100 the page is reloaded.
    addressRow.addView(iconButton("↻", "Ricarica",
        () -> { if (webView.getProgress() < 100) webView.stopLoading(); else webView.reload(); }),
        new LinearLayout.LayoutParams(dp(30), dp(42)));

    LinearLayout addressBox = new LinearLayout(this);
    addressBox.setGravity(Gravity.CENTER_VERTICAL);
    addressBox.setPadding(dp(10), 0, dp(4), 0);
    addressBox.setBackground(roundRect(isDark ? 0xff282a2d : 0xfff0f1f3, dp(12)));
    addressRow.addView(addressBox, new LinearLayout.LayoutParams(0, dp(42), 1f));
    addressField = new EditText(this);
    addressField.setSingleLine(true);
    addressField.setTextSize(14f);
    addressField.setHint("Incolla un link di una pagina o di un embed");
    addressField.setHintTextColor(secondaryTextColor());
    addressField.setTextColor(primaryTextColor());
    addressField.setBackgroundColor(Color.TRANSPARENT);
    addressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    addressField.setImeOptions(EditorInfo.IME_ACTION_GO);
    // Adds paste and open entries to the address field's text-selection toolbar. Ids 901 and 902
    // belong to this menu only. Returning false from onPrepareActionMode tells the framework the
    // menu was not changed.
    addressField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(0, 901, 90, "Incolla URL").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 902, 91, "Apri").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
      }
      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == 901) {
          pasteAddress(); mode.finish(); return true;
        }
        if (item.getItemId() == 902) {
          openAddress(); mode.finish(); return true;
        }
        return false;
      }
      @Override public void onDestroyActionMode(ActionMode mode) {}
    });
    addressBox.addView(addressField, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
    clearAddressButton = iconButton("×", "Cancella indirizzo", () -> addressField.setText(""));
    clearAddressButton.setTextSize(18f);
    clearAddressButton.setVisibility(View.GONE);
    addressBox.addView(clearAddressButton, new LinearLayout.LayoutParams(dp(30), MATCH_PARENT));
    addressRow.addView(iconButton("▣", "Incolla URL dagli appunti", this::pasteAddress),
        new LinearLayout.LayoutParams(dp(32), dp(42)));
    // Keeps the clear button, the bookmark icon and the welcome field in step with the address
    // text. The contentEquals check stops the two fields' watchers from setting each other's text
    // endlessly: once both hold the same text, neither writes again.
    addressField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        clearAddressButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        updateBookmarkButton();
        if (welcomeAddressField != null && !welcomeAddressField.getText().toString().contentEquals(s)) {
          welcomeAddressField.setText(s);
          welcomeAddressField.setSelection(welcomeAddressField.length());
        }
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    TextView go = iconButton("➜", "Apri indirizzo", this::openAddress);
    addressRow.addView(go, new LinearLayout.LayoutParams(dp(32), dp(42)));
    // The IME go and done actions both open the address, like the arrow button; any other action
    // falls through to default handling.
    addressField.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
        openAddress();
        return true;
      }
      return false;
    });

    // Horizontal bar on a 0 to 100 scale to match WebView progress; it stays hidden until
    // onPageStarted shows it.
    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    progressBar.setProgressTintList(ColorStateList.valueOf(0xff08d7d0));
    progressBar.setVisibility(View.GONE);
    mainColumn.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

    // The welcome panel and the WebView share this container. The WebView stays GONE until the
    // first onPageStarted swaps them, and nothing in this class makes the panel visible again.
    webContainer = new FrameLayout(this);
    mainColumn.addView(webContainer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    welcomePanel = buildWelcomePanel();
    webContainer.addView(welcomePanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    webView = new WebView(this);
    webView.setBackgroundColor(surfaceColor());
    // Records touch-down positions without consuming the event, so scrolling and clicks still
    // reach the page. Dividing by getScale turns screen pixels into page coordinates: a touch at x
    // 300 with scale 1.5 is stored as 200.
    webView.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        lastWebTouchX = event.getX() / webView.getScale();
        lastWebTouchY = event.getY() / webView.getScale();
      }
      return false;
    });
    // Handles long presses only on links and images the hit test can name. Anything else returns
    // false, so the WebView's own long-press behavior, such as text selection, goes ahead. The
    // hit-test extra is passed on as the fallback target.
    webView.setOnLongClickListener(v -> {
      WebView.HitTestResult result = webView.getHitTestResult();
      if (result == null || result.getExtra() == null) return false;
      int type = result.getType();
      if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE
          && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
          && type != WebView.HitTestResult.IMAGE_TYPE) return false;
      resolveLongPressedTarget(result.getExtra());
      return true;
    });
	webContainer.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	webView.setVisibility(View.GONE);

    // Created hidden; updateMedia and showMediaBarUnavailable show it once a page reports a
    // player.
    mediaBar = buildMediaBar();
    mediaBar.setVisibility(View.GONE);
    mainColumn.addView(mediaBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
    bottomBar = buildBottomBar();
    mainColumn.addView(bottomBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));

	// Added after mainColumn so it draws above it. onShowCustomView fills it and hides the column.
	fullscreenContainer = new FrameLayout(this);
	root.addView(fullscreenContainer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	fullscreenContainer.setVisibility(View.GONE);

	setContentView(root);
	// Pads mainColumn by the system bar insets so content clears the status and navigation bars,
	// and drops the padding in any fullscreen mode so content reaches the edges. Toggling page
	// fullscreen, entering and leaving the expanded player, and leaving the custom view call
	// requestApplyInsets to rerun this with the new flags.
	root.setOnApplyWindowInsetsListener((v, insets) -> {
	  boolean hidden = pageFullscreen || embeddedPlayerFullscreen || customViewShowing;
	  mainColumn.setPadding(0, hidden ? 0 : insets.getSystemWindowInsetTop(), 0,
		  hidden ? 0 : insets.getSystemWindowInsetBottom());
	  return insets;
	});
	root.requestApplyInsets();
    applyAppearance();
  }

  /**
   * Builds the start screen shown before the first load. Its open actions call openAddress, which
   * reads only addressField, so the welcome field works only because its watcher copies each edit
   * into addressField.
   */
  private View buildWelcomePanel() {
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(dp(24), dp(28), dp(24), dp(20));
    panel.setBackgroundColor(surfaceColor());

    TextView emblem = new TextView(this);
    emblem.setText("▣▶");
    emblem.setTextSize(40f);
    emblem.setTextColor(0xff06bfc2);
    emblem.setGravity(Gravity.CENTER);
    panel.addView(emblem, new LinearLayout.LayoutParams(MATCH_PARENT, dp(68)));

    welcomeHeadline = new TextView(this);
    welcomeHeadline.setText("Guarda i tuoi streaming");
    welcomeHeadline.setTextSize(22f);
    welcomeHeadline.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    welcomeHeadline.setTextColor(primaryTextColor());
    welcomeHeadline.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.setMargins(0, dp(10), 0, dp(8));
    panel.addView(welcomeHeadline, lp);

    welcomeIntro = new TextView(this);
    welcomeIntro.setText("Incolla l’indirizzo di una pagina o di un player incorporato.");
    welcomeIntro.setTextSize(15f);
    welcomeIntro.setTextColor(secondaryTextColor());
    welcomeIntro.setGravity(Gravity.CENTER);
    panel.addView(welcomeIntro, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout openRow = new LinearLayout(this);
    openRow.setGravity(Gravity.CENTER_VERTICAL);
    openRow.setPadding(dp(10), 0, dp(6), 0);
    openRow.setBackground(roundRect(isDark ? 0xff282a2d : 0xfff0f1f3, dp(12)));
    LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
    openLp.setMargins(0, dp(20), 0, dp(12));
    panel.addView(openRow, openLp);

    welcomeAddressField = new EditText(this);
    welcomeAddressField.setSingleLine(true);
    welcomeAddressField.setTextSize(14f);
    welcomeAddressField.setHint("https://example.com/player");
    welcomeAddressField.setHintTextColor(secondaryTextColor());
    welcomeAddressField.setTextColor(primaryTextColor());
    welcomeAddressField.setBackgroundColor(Color.TRANSPARENT);
    welcomeAddressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    welcomeAddressField.setImeOptions(EditorInfo.IME_ACTION_GO);
    openRow.addView(welcomeAddressField, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
    TextView paste = iconButton("▣", "Incolla URL dagli appunti", this::pasteAddress);
    openRow.addView(paste, new LinearLayout.LayoutParams(dp(42), MATCH_PARENT));
    Button open = new Button(this);
    open.setText("Apri");
    open.setTextColor(0xffffffff);
    open.setBackground(roundRect(0xff007b83, dp(9)));
    LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(dp(72), dp(42));
    openParams.setMargins(dp(4), 0, 0, 0);
    openRow.addView(open, openParams);

    welcomeAddressField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Copies the welcome text into addressField. addressField's watcher then compares and
        // finds both equal, so it does not write back.
        if (!addressField.getText().toString().contentEquals(s)) addressField.setText(s);
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    welcomeAddressField.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
        openAddress();
        return true;
      }
      return false;
    });
    open.setOnClickListener(v -> openAddress());

    welcomeHint = new TextView(this);
    welcomeHint.setText("La riproduzione dipende dal sito e dal suo player. Alcuni contenuti richiedono l’accesso al servizio.");
    welcomeHint.setTextSize(12f);
    welcomeHint.setTextColor(secondaryTextColor());
    welcomeHint.setGravity(Gravity.CENTER);
    panel.addView(welcomeHint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    return panel;
  }

  /**
   * Three footer labels of equal weight. Only the middle one reacts to taps, toggling page
   * fullscreen; the other two are informational and carry only content descriptions.
   */
  private LinearLayout buildBottomBar() {
	LinearLayout bar = new LinearLayout(this);
	bar.setGravity(Gravity.CENTER_VERTICAL);
	bar.setPadding(dp(10), 0, dp(10), 0);
	bar.setBackgroundColor(isDark ? 0xff202124 : 0xfff6f7f8);
	TextView players = footerItem("▣  Player incorporati", "Player incorporati supportati");
	bar.addView(players, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
	TextView screen = footerItem("⛶  Schermo intero", "Attiva o esci dallo schermo intero");
	screen.setGravity(Gravity.CENTER);
	screen.setFocusable(true);
	screen.setClickable(true);
	screen.setOnClickListener(v -> togglePageFullscreen());
	bar.addView(screen, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
	TextView data = footerItem("▤  Dati salvati", "I dati dei siti restano su questo dispositivo");
	data.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	bar.addView(data, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
	return bar;
  }

  private TextView footerItem(String text, String description) {
	TextView view = new TextView(this);
	view.setText(text);
	view.setTextSize(10f);
	view.setTextColor(secondaryTextColor());
	view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	view.setSingleLine(true);
	view.setEllipsize(TextUtils.TruncateAt.END);
	view.setContentDescription(description);
	return view;
  }

  /**
   * The seek bar uses a 0 to 1000 scale, so positions map to fractions of durationSeconds at 0.1
   * percent steps. All controls start disabled until updateMedia sees a finite positive duration.
   */
  private LinearLayout buildMediaBar() {
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(10), dp(5), dp(10), dp(5));
	bar.setBackgroundColor(isDark ? 0xff202124 : 0xfff6f7f8);
    playButton = iconButton("▶", "Riproduci", () -> mediaCommand(mediaPlaying ? "pause" : "play", null));
    bar.addView(playButton, new LinearLayout.LayoutParams(dp(42), dp(44)));
    mediaSeek = new SeekBar(this);
    mediaSeek.setMax(1000);
    mediaSeek.setProgressTintList(ColorStateList.valueOf(0xff08c9c6));
    mediaSeek.setThumbTintList(ColorStateList.valueOf(0xff08c9c6));
    bar.addView(mediaSeek, new LinearLayout.LayoutParams(0, dp(42), 1f));
    mediaTime = new TextView(this);
    mediaTime.setText("0:00 / 0:00");
    mediaTime.setTextSize(11f);
    mediaTime.setTextColor(primaryTextColor());
    mediaTime.setGravity(Gravity.CENTER);
    bar.addView(mediaTime, new LinearLayout.LayoutParams(dp(78), WRAP_CONTENT));
    speedButton = iconButton("1×", "Velocità di riproduzione", this::showSpeedMenu);
    bar.addView(speedButton, new LinearLayout.LayoutParams(dp(42), dp(44)));
    mediaFullscreenButton = iconButton("⛶", "Schermo intero", this::toggleEmbeddedPlayerFullscreen);
    bar.addView(mediaFullscreenButton, new LinearLayout.LayoutParams(dp(42), dp(44)));
    setMediaControlsEnabled(false);
    // While dragging, the time label previews the target: with a duration of 600 s and progress
    // 250 it shows 2:30 / 10:00. The seek itself is sent from the touch listener below, not here.
    mediaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        if (fromUser && durationSeconds > 0)
          mediaTime.setText(formatTime(durationSeconds * p / 1000.0) + " / " + formatTime(durationSeconds));
      }
      @Override public void onStartTrackingTouch(SeekBar s) { editingSeek = true; }
      @Override public void onStopTrackingTouch(SeekBar s) { editingSeek = false; }
    });
    // Sends the seek when the finger lifts, taking the fraction from the touch x within the padded
    // track rather than from the bar's progress. With width 500 and padding 20 on each side,
    // usable is 460; lifting at x 250 gives (250 - 20) / 460 = 0.5, progress 500, and a seek to
    // half of durationSeconds. The fraction is clamped to 0..1, and usable to at least 1 so it
    // never divides by zero. Returning false lets the SeekBar handle the touch too.
    mediaSeek.setOnTouchListener((v, event) -> {
	  if (event.getAction() == MotionEvent.ACTION_DOWN) editingSeek = true;
	  if (event.getAction() == MotionEvent.ACTION_UP && durationSeconds > 0) {
	    float left = v.getPaddingLeft();
		float usable = Math.max(1, v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
	    double fraction = Math.max(0, Math.min(1, (event.getX() - left) / usable));
		int position = (int) Math.round(mediaSeek.getMax() * fraction);
		mediaSeek.setProgress(position);
		editingSeek = false;
        mediaCommand("seek", durationSeconds * fraction);
      }
      return false;
    });
    return bar;
  }

  /**
   * Sets up scripting, storage and autoplay, turns off new windows, registers the frame bridge,
   * and installs the two clients that drive page lifecycle, filtering and fullscreen video.
   */
  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
	// Lets media start without a tap, which the media bar's play command and autoplaying embeds
	// depend on.
	settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setLoadsImagesAutomatically(true);
	settings.setSupportMultipleWindows(false);
	settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // The document-start script needs a WebView build that supports the feature. Without it no
    // frame posts media state, and the media bar falls back to local media elements or to its
    // disabled state.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(webView, FRAME_MEDIA_BRIDGE_SCRIPT,
          new HashSet<>(Arrays.asList("https://vixcloud.cc", "https://*.vixcloud.cc")));
    }
    CookieManager.getInstance().setAcceptCookie(true);
    webView.setWebViewClient(new WebViewClient() {
      // Returning true cancels the navigation. Schemes other than http and https are cancelled
      // whether or not ad blocking is on. With ad blocking on, main-frame navigations are
      // cancelled when the target looks like an ad, when they leave one hardcoded host for any
      // other, or when they switch host without a user gesture, unless both hosts pass isFctvHost.
      // Subframe navigations, and all navigations with ad blocking off, go ahead.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return true;
        if (adBlocking && request.isForMainFrame()) {
			String host = uri.getHost();
			if (looksLikeAd(host)) return true;
			// The current host comes from the WebView's committed URL; with no page yet it is
			// null, and any switch is allowed.
			Uri currentUri = Uri.parse(view.getUrl() != null ? view.getUrl() : "");
			String current = currentUri.getHost();
			if ("jack21eo.mpanrc4imind.my".equalsIgnoreCase(current)
				&& host != null && !host.equalsIgnoreCase(current)) return true;
			boolean trustedHostSwitch = request.hasGesture()
              || current == null || host == null || host.equalsIgnoreCase(current)
              || (isFctvHost(current) && isFctvHost(host));
          return !trustedHostSwitch;
        }
        return false;
      }
      // Runs for every resource request, frames and subresources alike, off the UI thread. Blocked
      // hosts get an empty text/plain body instead of a network fetch; everything else takes the
      // default path.
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        String host = request.getUrl().getHost();
        if (adBlocking && isBlockedHost(host))
          return new WebResourceResponse(
              "text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        return super.shouldInterceptRequest(view, request);
      }
      // Resets per-page state before the new document loads. It shows the WebView in place of the
      // welcome panel, hides the media bar and clears its tag so the previous page's fallback flag
      // does not keep it visible, and zeroes the media position.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
		if (activityDestroyed) return;
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        welcomePanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
		mediaBar.setVisibility(View.GONE);
		mediaBar.setTag(false);
        durationSeconds = 0;
        currentSeconds = 0;
		mediaSeek.setProgress(0);
		mediaTime.setText("—:— / —:—");
        setMediaControlsEnabled(false);
        // Writing the URL into addressField also updates the welcome field and the bookmark icon
        // through the field's watcher.
        if (url != null) addressField.setText(url);
        updateNavigationState();
      }
      // Zoom, the media bridge and the ad guard are applied again on every load, because each new
      // document starts without them. The guard is preceded by the current on/off state in its
      // data attribute, so its first purge follows it. The ads command runs after the guard script
      // so that the guard's control function exists.
      @Override public void onPageFinished(WebView view, String url) {
		if (activityDestroyed) return;
        progressBar.setVisibility(View.GONE);
        if (url != null) addressField.setText(url);
        pageTitle.setText(view.getTitle() == null || view.getTitle().isEmpty()
            ? "Guru Streamline" : view.getTitle());
        updateBookmarkButton();
        view.evaluateJavascript(
            "document.documentElement.style.zoom='" + zoom + "'", null);
        view.evaluateJavascript(TOP_MEDIA_BRIDGE_SCRIPT, null);
        view.evaluateJavascript("document.documentElement.dataset.streamlineAds='"
            + (adBlocking ? "on" : "off") + "';" + AD_GUARD_SCRIPT, null);
		view.evaluateJavascript(
			"window.__streamlineControl&&window.__streamlineControl('ads',"
				+ (adBlocking ? "1" : "0") + ")", null);
        updateNavigationState();
        // Polls at once instead of waiting for the next 900 ms tick, then schedules the delayed
        // check for players that appear after load.
        pollMediaNow();
        schedulePlayerBarFallback();
      }
      // Only main-frame failures produce a toast; failed images, scripts, frames and blocked
      // requests stay silent.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if (!activityDestroyed && request.isForMainFrame())
          Toast.makeText(MainActivity.this, "Impossibile caricare la pagina", Toast.LENGTH_SHORT).show();
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
	  // Declines any new-window request that reaches this callback, so no second WebView is ever
	  // created.
	  @Override public boolean onCreateWindow(
		  WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return false;
	  }
      // Hides the bar once progress reaches 100, separately from onPageFinished, which hides it as
      // well.
      @Override public void onProgressChanged(WebView view, int newProgress) {
		if (activityDestroyed) return;
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }
      @Override public void onReceivedTitle(WebView view, String title) {
		if (activityDestroyed) return;
        if (title != null && !title.trim().isEmpty()) pageTitle.setText(title);
      }
      // Shows the view the WebView hands over for element fullscreen, typically video. A second
      // request while one is showing, or one after destruction, is declined through the callback
      // so the page does not wait on it. Otherwise the column is hidden, the view fills
      // fullscreenContainer with a close button above it, and the system bars are hidden. Back is
      // routed to exitCustomView through the back dispatcher on API 33 and later and through a key
      // listener on the focused container.
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
		if (activityDestroyed) {
		  callback.onCustomViewHidden();
		  return;
		}
		if (customViewShowing) {
		  callback.onCustomViewHidden();
		  return;
		}
		customViewShowing = true;
        customView = view; customViewCallback = callback;
        mainColumn.setVisibility(View.GONE);
        fullscreenContainer.setVisibility(View.VISIBLE);
        fullscreenContainer.removeAllViews();
		fullscreenContainer.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView exit = new TextView(MainActivity.this);
		exit.setText("×");
		exit.setTextSize(30f);
		exit.setTextColor(0xffffffff);
		exit.setGravity(Gravity.CENTER);
		exit.setContentDescription("Esci dallo schermo intero");
		// roundRect converts its radius with dp itself, so 24 here means 24 dp.
		exit.setBackground(roundRect(0xaa111111, 24));
		exit.setOnClickListener(v -> exitCustomView());
		FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.RIGHT);
		exitLp.setMargins(0, dp(16), dp(16), 0);
		fullscreenContainer.addView(exit, exitLp);
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		  fullscreenBackCallback = MainActivity.this::exitCustomView;
		  getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
			  android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY, fullscreenBackCallback);
		}
		fullscreenContainer.setFocusableInTouchMode(true);
		fullscreenContainer.requestFocus();
		fullscreenContainer.setOnKeyListener((v, keyCode, event) -> {
		  if (keyCode == KeyEvent.KEYCODE_BACK
							  && event.getAction() == KeyEvent.ACTION_UP && customViewShowing) {
				exitCustomView();
				return true;
		  }
		  return false;
        });
      }
      // The page leaving fullscreen and the user leaving it share exitCustomView; its flag check
      // makes whichever call comes second do nothing.
      @Override public void onHideCustomView() { exitCustomView(); }
    });
    updateNavigationState();
  }

  /**
   * Matches exact entries and their subdomains only. With an entry e.net, the hosts e.net and
   * a.e.net match, but xe.net does not, because the suffix check needs the leading dot. A null
   * host is never blocked.
   */
  private boolean isBlockedHost(String host) {
    if (host == null) return false;
    String clean = host.toLowerCase(Locale.ROOT);
    for (String domain : adDomains)
      if (clean.equals(domain) || clean.endsWith("." + domain)) return true;
    return false;
  }

  /**
   * Treats the two hardcoded domains and their subdomains as one site, so shouldOverrideUrlLoading
   * lets navigation switch between them without a gesture.
   */
  private boolean isFctvHost(String host) {
	if (host == null) return false;
	String clean = host.toLowerCase(Locale.ROOT);
	return clean.equals("fctv33.com") || clean.endsWith(".fctv33.com")
			  || clean.equals("fctv33go.lol") || clean.endsWith(".fctv33go.lol");
  }

  /**
   * Looser than isBlockedHost: any host ending in .vip matches, and a host also matches when it
   * merely contains an entry anywhere. So an entry that ends with a dot catches every host that
   * has that label followed by any domain. The list is the same as the one in AD_GUARD_SCRIPT, so
   * both copies need the same edits for navigation blocking and the page-side guard to agree.
   */
  private boolean looksLikeAd(String host) {
	if (host == null) return false;
	String clean = host.toLowerCase(Locale.ROOT);
	if (clean.endsWith(".vip")) return true;
	for (String domain : new String[] {
		"landing-sisalpartner.sisal.it", "uhmcxp.vip", "doubleclick.net",
		"googlesyndication.com", "googleadservices.com", "adservice.", "adnxs.com",
		"taboola.com", "outbrain.com", "popads.net", "propellerads.com", "exoclick.com",
		"trafficjunky.net", "onclickads.net", "adsterra.com", "revcontent.com"}) {
	  if (clean.equals(domain) || clean.endsWith("." + domain) || clean.contains(domain)) {
		return true;
	  }
	}
	return false;
  }

  private void openAddress() {
    String raw = addressField.getText().toString().trim();
    if (raw.isEmpty()) return;
    String normalized = raw.contains("://") ? raw : "https://" + raw;
	Uri uri = Uri.parse(normalized);
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null
        || uri.getHost().isEmpty()) {
      Toast.makeText(this, "Inserisci un indirizzo web valido", Toast.LENGTH_SHORT).show();
      return;
    }
	addressField.setText(normalized);
    hideKeyboard();
    webView.loadUrl(normalized);
  }

  /**
   * Takes the first item of the primary clip, coerced to text so that URI and intent items also
   * yield a string, trims it, and puts it in addressField without loading it. A missing clip or
   * blank text shows a toast instead.
   */
  private void pasteAddress() {
    ClipboardManager clipboard =
        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard == null || !clipboard.hasPrimaryClip()
        || clipboard.getPrimaryClip().getItemCount() == 0) {
      Toast.makeText(this, "Gli appunti non contengono un link", Toast.LENGTH_SHORT).show();
      return;
    }
    CharSequence value = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
    if (value == null || value.toString().trim().isEmpty()) {
      Toast.makeText(this, "Gli appunti non contengono un link", Toast.LENGTH_SHORT).show();
      return;
    }
    addressField.setText(value.toString().trim());
    addressField.setSelection(addressField.length());
    addressField.requestFocus();
  }

  /**
   * Shows the filled icon when the WebView's current URL equals a saved bookmark's URL exactly,
   * and fades the icon to 45% when no page is loaded. It is called after text changes, page loads,
   * theme changes and bookmark edits, so it reads live state instead of caching it.
   */
  private void updateBookmarkButton() {
    if (bookmarkButton == null) return;
    String current = webView == null ? null : webView.getUrl();
    boolean active = current != null && bookmarks.stream().anyMatch(item -> item.url.equals(current));
    bookmarkButton.setImageResource(
        active ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_outline);
    bookmarkButton.setImageTintList(ColorStateList.valueOf(primaryTextColor()));
    bookmarkButton.setContentDescription(active
        ? "Pagina già salvata nei preferiti" : "Salva questa pagina nei preferiti");
    bookmarkButton.setAlpha(current == null ? 0.45f : 1f);
  }

  /**
   * Hides the keyboard for whichever view has focus, then clears focus from addressField so the
   * cursor leaves it.
   */
  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager input =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    addressField.clearFocus();
  }

  /**
   * Fades back and forward to 35% when history does not allow them, finding them by position in
   * addressRow. Index 0 is the bookmark ImageView, which the TextView check excludes, and index 3,
   * reload, is left as it is.
   */
  private void updateNavigationState() {
    if (addressField == null) return;
	for (int i = 0; i < addressRow.getChildCount(); i += 1) {
	  View child = addressRow.getChildAt(i);
	  if (child instanceof TextView && i < 4) {
		if (i == 1) child.setAlpha(webView.canGoBack() ? 1f : 0.35f);
		else if (i == 2) child.setAlpha(webView.canGoForward() ? 1f : 0.35f);
	  }
	}
  }

  /**
   * Rebuilt on each tap so the ad-blocking and theme labels show the current state.
   */
  private void showMenu() {
    PopupMenu menu =
        new PopupMenu(this, toolbar.getChildAt(toolbar.getChildCount() - 1));
    menu.getMenu().add(0, MENU_COPY_PAGE, 0, "Copia link della pagina");
    menu.getMenu().add(0, MENU_PAGE_LINKS, 1, "Link in questa pagina");
    menu.getMenu().add(0, MENU_BOOKMARK, 2, "Salva link nei preferiti");
    menu.getMenu().add(0, MENU_AD_BLOCK, 3, adBlocking
        ? "Blocco pubblicità attivo" : "Blocco pubblicità disattivo");
    menu.getMenu().add(0, MENU_ZOOM_OUT, 4, "Riduci zoom");
    menu.getMenu().add(0, MENU_ZOOM_IN, 5, "Aumenta zoom");
    menu.getMenu().add(0, MENU_THEME, 6, isDark ? "Modalità chiara" : "Modalità scura");
    menu.getMenu().add(0, MENU_INFO, 7, "Informazioni");
    menu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case MENU_COPY_PAGE:
          copyText(webView.getUrl(), "Link copiato"); return true;
        case MENU_PAGE_LINKS:
          showPageLinks(); return true;
        case MENU_BOOKMARK:
          saveBookmark(); return true;
        case MENU_AD_BLOCK:
		  // Saves the new state, then calls the page guard's __streamlineControl. That sets the
		  // guard's flag, records on or off in the root's data attribute, purges when enabled, and
		  // forwards the command to every child frame by postMessage. The && skips the call on a
		  // page where the guard is not installed yet. The native host checks read adBlocking on
		  // every request, so they follow the change without a reload.
		  adBlocking = !adBlocking;
          getSharedPreferences(PREFS, MODE_PRIVATE).edit()
              .putBoolean("ad_blocking", adBlocking).apply();
		  if (webView != null) {
			webView.evaluateJavascript(
				"window.__streamlineControl&&window.__streamlineControl('ads',"
					+ (adBlocking ? "1" : "0") + ")", null);
		  }
          Toast.makeText(this, adBlocking
              ? "Blocco pubblicità attivo" : "Blocco pubblicità disattivo",
              Toast.LENGTH_SHORT).show();
          return true;
        case MENU_ZOOM_OUT:
          changeZoom(-0.1); return true;
        case MENU_ZOOM_IN:
          changeZoom(0.1); return true;
        case MENU_THEME:
          toggleTheme(); return true;
        case MENU_INFO:
          showInformation(); return true;
        default:
          return false;
      }
    });
    menu.show();
  }

  /**
   * Collects up to 80 http or https links from the top document only. The script returns a JSON
   * string, which evaluateJavascript delivers JSON-encoded again, so JSONTokener first unwraps the
   * outer string and JSONArray then parses the inner one. A null result becomes the text null,
   * fails in JSONArray and lands in the catch with a toast. Links are deduplicated by URL, keeping
   * the first title, and tapping one copies it.
   */
  private void showPageLinks() {
    if (webView.getUrl() == null) {
      Toast.makeText(this, "Apri prima una pagina", Toast.LENGTH_SHORT).show();
      return;
    }
    String script = "(function(){const a=[...document.querySelectorAll('a[href]')]"
        + ".map(x=>({url:x.href,title:(x.innerText||x.getAttribute('aria-label')||x.href)"
        + ".trim()})).filter(x=>/^https?:/.test(x.url));"
        + "return JSON.stringify(a.slice(0,80))})()";
    webView.evaluateJavascript(script, raw -> {
      try {
        JSONArray links = new JSONArray(
            new JSONTokener(raw).nextValue().toString());
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < links.length(); i++) {
          JSONObject item = links.getJSONObject(i);
          String url = item.optString("url");
          if (urls.contains(url)) continue;
          urls.add(url);
          // Collapses whitespace runs, including newlines, to single spaces, so each label is one
          // title line above its URL. A link whose text trims to nothing shows only the URL.
          String title = item.optString("title", url).replaceAll("\\s+", " ").trim();
          labels.add(title.isEmpty() ? url : title + "\n" + url);
        }
        if (urls.isEmpty()) {
          Toast.makeText(this, "Nessun link trovato nella pagina", Toast.LENGTH_SHORT).show();
          return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Link in questa pagina")
            .setItems(labels.toArray(new String[0]),
                (sheet, which) -> copyText(urls.get(which), "Link copiato"))
            .setNegativeButton("Chiudi", null)
            .show();
      } catch (Exception error) {
        Toast.makeText(this, "Non riesco a leggere i link di questa pagina", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * A null or empty value, as when no page is loaded, shows a toast and leaves the clipboard
   * untouched.
   */
  private void copyText(String value, String confirmation) {
    if (value == null || value.isEmpty()) {
      Toast.makeText(this, "Apri prima una pagina", Toast.LENGTH_SHORT).show();
      return;
    }
    ClipboardManager clipboard =
        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("link", value));
    Toast.makeText(this, confirmation, Toast.LENGTH_SHORT).show();
  }

  /**
   * Sends the text as a plain-text share through the system chooser; empty input does nothing.
   */
  private void shareText(String value) {
    if (value == null || value.isEmpty()) return;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, value);
    startActivity(Intent.createChooser(intent, "Condividi link"));
  }

  /**
   * Saving passes the URL as both URL and title, so saveBookmark names the bookmark after the
   * link's host.
   */
  private void showLinkActions(String url) {
    if (url == null || url.isEmpty()) return;
    String[] actions = {"Apri link", "Copia link", "Condividi link", "Salva nei preferiti"};
    new AlertDialog.Builder(this)
        .setTitle("Link selezionato")
        .setItems(actions, (dialog, which) -> {
          switch (which) {
            case 0:
              addressField.setText(url);
              webView.loadUrl(url);
              break;
            case 1: copyText(url, "Link copiato"); break;
            case 2: shareText(url); break;
            case 3: saveBookmark(url, url); break;
          }
        })
        .setNegativeButton("Annulla", null)
        .show();
  }

  /**
   * Asks the page what lies under the last touch point. The nearest enclosing link wins over an
   * enclosing image. When neither is found, or the reply cannot be parsed, the hit-test extra is
   * shown as an image. The coordinates come from the touch listener, so this depends on the
   * ACTION_DOWN that came before the long press.
   */
  private void resolveLongPressedTarget(String fallback) {
    String script =
        "(function(){const e=document.elementFromPoint(" + lastWebTouchX + ","
            + lastWebTouchY + ");const a=e&&e.closest?e.closest('a[href]'):null;"
            + "const i=e&&e.closest?e.closest('img'):null;"
            + "return JSON.stringify({href:a?a.href:'',image:i?(i.currentSrc||i.src):''})})()";
    webView.evaluateJavascript(script, raw -> {
      try {
        JSONObject target = new JSONObject(new JSONTokener(raw).nextValue().toString());
        String href = target.optString("href", "");
        String image = target.optString("image", "");
        if (!href.isEmpty()) showLinkActions(href);
        else if (!image.isEmpty()) showImageActions(image);
        else showImageActions(fallback);
      } catch (Exception error) {
        showImageActions(fallback);
      }
    });
  }

  /**
   * Offers open, copy and share for the image URL; open loads it in the same WebView in place of
   * the page.
   */
  private void showImageActions(String imageUrl) {
    String[] actions = {"Apri immagine", "Copia URL immagine", "Condividi immagine"};
    new AlertDialog.Builder(this)
        .setTitle("Immagine selezionata")
        .setItems(actions, (dialog, which) -> {
          switch (which) {
            case 0: webView.loadUrl(imageUrl); break;
            case 1: copyText(imageUrl, "URL immagine copiato"); break;
            case 2: shareText(imageUrl); break;
          }
        })
        .setNegativeButton("Annulla", null)
        .show();
  }

  /**
   * Uses the toolbar title as the suggested name: the page title, or the app name when the page
   * has none.
   */
  private void saveBookmark() {
    String url = webView.getUrl();
    if (url == null || url.isEmpty()) {
      Toast.makeText(this, "Apri prima una pagina", Toast.LENGTH_SHORT).show();
      return;
    }
    saveBookmark(url, pageTitle.getText().toString());
  }

  /**
   * The title falls back to the host when the suggestion is empty or equals the URL, and to an
   * empty string when the URL has no host. Any bookmark with the same URL is removed first, with
   * i-- keeping the loop on the slot that shifted down. Saving again therefore moves the entry to
   * the top with the new title instead of duplicating it.
   */
  private void saveBookmark(String url, String suggestedTitle) {
    if (url == null || url.isEmpty()) return;
    String host = Uri.parse(url).getHost();
    String title = suggestedTitle == null || suggestedTitle.isEmpty() || suggestedTitle.equals(url)
        ? host : suggestedTitle;
    for (int i = 0; i < bookmarks.size(); i++) {
      if (bookmarks.get(i).url.equals(url)) bookmarks.remove(i--);
    }
    bookmarks.add(0, new Bookmark(url, title == null || title.isEmpty() ? (host == null ? "" : host) : title,
        host == null ? "" : host));
    persistBookmarks();
    updateBookmarkButton();
    Toast.makeText(this, "Link salvato", Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds the bookmarks sheet as a custom Dialog. Its height follows the content, 77 dp per row
   * plus 59 dp for the header, capped at 84% of the screen height: three bookmarks ask for
   * dp(290), and an empty list still reserves one row, dp(136). renderBookmarks clears the list
   * before filling it.
   */
  private void showBookmarks() {
    int background = isDark ? 0xff242629 : 0xfffafafa;
    int foreground = isDark ? 0xfff2f3f4 : 0xff202124;
    int muted = isDark ? 0xffa0a3a7 : 0xff74777b;
    LinearLayout sheet = new LinearLayout(this);
    sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setBackground(roundRect(background, dp(14)));
    LinearLayout heading = new LinearLayout(this);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    heading.setPadding(dp(18), 0, dp(10), 0);
    ImageView headingIcon = new ImageView(this);
    headingIcon.setImageResource(R.drawable.ic_bookmark_outline);
    headingIcon.setImageTintList(ColorStateList.valueOf(foreground));
    heading.addView(headingIcon, new LinearLayout.LayoutParams(dp(22), dp(24)));
    TextView title = new TextView(this);
    title.setText("Link salvati");
    title.setTextColor(foreground);
    title.setTextSize(20f);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    titleParams.setMargins(dp(12), 0, 0, 0);
    heading.addView(title, titleParams);
    // Starts as a no-op because the dialog does not exist yet; the real dismiss action is attached
    // once the dialog is built.
    TextView close = iconButton("×", "Chiudi preferiti", () -> {});
    close.setTextColor(muted);
    heading.addView(close, new LinearLayout.LayoutParams(dp(42), dp(54)));
    sheet.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
    View divider = new View(this);
    divider.setBackgroundColor(isDark ? 0xff393b3e : 0xffe0e1e3);
    sheet.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
	scroll.setFillViewport(true);
	scroll.setClipToPadding(false);
    scroll.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    sheet.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    if (bookmarks.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText("Nessun link salvato.\nApri una pagina e premi ☆ per aggiungerla.");
      empty.setTextColor(muted);
      empty.setTextSize(15f);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(dp(24), dp(28), dp(24), dp(28));
      list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    Dialog dialog = new Dialog(this);
    dialog.setContentView(sheet);
    dialog.setOnShowListener(shown -> {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.84f);
		int contentHeight = dp(Math.max(1, bookmarks.size()) * 77 + 59);
		window.setLayout(getResources().getDisplayMetrics().widthPixels - dp(24),
			Math.min(maxHeight, contentHeight));
		// Dims the activity behind the sheet to 62% so the sheet stands out.
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.62f;
		window.setAttributes(params);
      }
    });
    close.setOnClickListener(view -> dialog.dismiss());
	renderBookmarks(list, dialog, foreground, muted);
    dialog.show();
  }

  /**
   * Redraws the whole list from bookmarks. Each edit, delete and reorder calls it again with the
   * same list, dialog and colors, so the open sheet stays current. Tapping a row loads its URL and
   * closes the sheet, the pencil opens showBookmarkActions, and a long press on the handle starts
   * a drag.
   */
  private void renderBookmarks(
	  LinearLayout list, Dialog dialog, int foreground, int muted) {
	list.removeAllViews();
	if (bookmarks.isEmpty()) {
	  TextView empty = new TextView(this);
	  empty.setText("Nessun link salvato.\nApri una pagina e premi ☆ per aggiungerla.");
	  empty.setTextColor(muted);
	  empty.setTextSize(15f);
	  empty.setGravity(Gravity.CENTER);
	  empty.setPadding(dp(24), dp(28), dp(24), dp(28));
	  list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	  return;
	}
	for (int index = 0; index < bookmarks.size(); index += 1) {
	  Bookmark bookmark = bookmarks.get(index);
	  LinearLayout row = new LinearLayout(this);
	  row.setTag(bookmark);
	  row.setGravity(Gravity.CENTER_VERTICAL);
	  LinearLayout texts = new LinearLayout(this);
	  texts.setOrientation(LinearLayout.VERTICAL);
	  texts.setGravity(Gravity.CENTER_VERTICAL);
	  texts.setPadding(dp(20), dp(6), dp(8), dp(6));
	  TextView name = new TextView(this);
	  name.setText(bookmark.title);
	  name.setTextColor(foreground);
	  name.setTextSize(15f);
	  name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	  name.setSingleLine(true);
	  name.setEllipsize(TextUtils.TruncateAt.END);
	  TextView host = new TextView(this);
	  host.setText(bookmark.host == null ? "" : bookmark.host);
	  host.setTextColor(muted);
	  host.setTextSize(13f);
	  host.setSingleLine(true);
	  host.setEllipsize(TextUtils.TruncateAt.END);
	  texts.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	  LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
	  hostParams.topMargin = dp(3);
	  texts.addView(host, hostParams);
	  row.addView(texts, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
	  TextView handle = iconButton("☰", "Trascina per riordinare", () -> {});
	  handle.setTextSize(19f);
	  handle.setTextColor(muted);
	  handle.setOnLongClickListener(view -> {
		ClipData data = ClipData.newPlainText("bookmark", bookmark.url);
		View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
		// Passes the Bookmark object itself as local state, which each drop target reads back to
		// learn what is moving.
		view.startDragAndDrop(data, shadow, bookmark, 0);
		return true;
	  });
	  row.addView(handle, new LinearLayout.LayoutParams(dp(38), dp(56)));
	  ImageView edit = new ImageView(this);
	  edit.setImageResource(R.drawable.ic_edit_outline);
	  edit.setImageTintList(ColorStateList.valueOf(muted));
	  edit.setContentDescription("Modifica preferito");
	  edit.setPadding(dp(13), dp(13), dp(13), dp(13));
	  edit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	  edit.setBackground(roundRect(isDark ? 0xff1d1f21 : 0xfff0f1f3, dp(10)));
	  edit.setOnClickListener(view -> showBookmarkActions(
		  bookmark, view, list, dialog, foreground, muted));
	  LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(dp(46), dp(48));
	  editParams.setMargins(dp(4), 0, dp(12), 0);
	  row.addView(edit, editParams);
	  row.setOnClickListener(view -> {
		addressField.setText(bookmark.url);
		webView.loadUrl(bookmark.url);
		dialog.dismiss();
	  });
	  // Each row is a drop target, but a row returns false at drag start for its own bookmark, so
	  // it does not act as a target for that drag. Entering dims the row, and leaving or ending
	  // restores it. On drop the moving item is removed and reinserted at the target's pre-removal
	  // index: in [A, B, C, D], dropping A on C gives [B, C, A, D], and dropping D on B gives [A,
	  // D, B, C]. The list is then saved and redrawn.
	  row.setOnDragListener((view, event) -> {
		if (!(event.getLocalState() instanceof Bookmark)) return false;
		Bookmark moving = (Bookmark) event.getLocalState();
		if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
		  return moving != bookmark;
		if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
		  view.setAlpha(0.62f);
		  return true;
		}
		if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
			|| event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
		  view.setAlpha(1f);
		  return true;
		}
		if (event.getAction() == DragEvent.ACTION_DROP) {
		  int from = bookmarks.indexOf(moving);
		  int to = bookmarks.indexOf(bookmark);
		  if (from >= 0 && to >= 0 && from != to) {
			bookmarks.remove(from);
			bookmarks.add(to, moving);
			persistBookmarks();
			renderBookmarks(list, dialog, foreground, muted);
		  }
		  return true;
		}
		return true;
	  });
	  list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
	  View rowDivider = new View(this);
	  rowDivider.setBackgroundColor(isDark ? 0xff3a3c3f : 0xffe0e1e3);
	  LinearLayout.LayoutParams rowDividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
	  rowDividerParams.setMargins(dp(16), 0, dp(16), 0);
	  list.addView(rowDivider, rowDividerParams);
	}
  }

  /**
   * Per-bookmark popup themed to match the app. Ids 1 to 5 belong to this menu only. Delete
   * removes by identity, saves, refreshes the toolbar icon in case this was the current page, and
   * redraws.
   */
  private void showBookmarkActions(
	  Bookmark bookmark, View anchor, LinearLayout list, Dialog dialog,
	  int foreground, int muted) {
	PopupMenu menu = new PopupMenu(
		new ContextThemeWrapper(this, isDark
			? android.R.style.Theme_Material : android.R.style.Theme_Material_Light),
		anchor);
	menu.getMenu().add(0, 1, 0, "Rinomina");
	menu.getMenu().add(0, 2, 1, "Modifica link");
	menu.getMenu().add(0, 3, 2, "Copia link");
	menu.getMenu().add(0, 4, 3, "Condividi link");
	menu.getMenu().add(0, 5, 4, "Elimina");
	menu.setOnMenuItemClickListener(item -> {
	  switch (item.getItemId()) {
		case 1:
		  editBookmarkText(
			  bookmark, true, list, dialog, foreground, muted);
		  return true;
		case 2:
		  editBookmarkText(
			  bookmark, false, list, dialog, foreground, muted);
		  return true;
		case 3:
		  copyText(bookmark.url, "Link copiato");
		  return true;
		case 4:
		  shareText(bookmark.url);
		  return true;
		case 5:
		  bookmarks.remove(bookmark);
		  persistBookmarks();
		  updateBookmarkButton();
		  renderBookmarks(list, dialog, foreground, muted);
		  return true;
		default:
		  return false;
	  }
	});
	menu.show();
  }

  /**
   * Edits the title or the URL in place on the Bookmark object. An empty value shows a toast and
   * changes nothing. URLs get the same normalization and checks as openAddress, and a valid one
   * also replaces the stored host while keeping the title. The dialog closes even when validation
   * fails, because AlertDialog dismisses after a button listener returns.
   */
  private void editBookmarkText(
	  Bookmark bookmark, boolean editTitle, LinearLayout list,
	  Dialog dialog, int foreground, int muted) {
	EditText input = new EditText(this);
	input.setSingleLine(true);
	input.setText(editTitle ? bookmark.title : bookmark.url);
	input.setSelection(input.length());
	input.setHint(editTitle ? "Nome del preferito" : "https://esempio.com");
	new AlertDialog.Builder(this, isDark
		? android.R.style.Theme_Material_Dialog_Alert
		: android.R.style.Theme_Material_Light_Dialog_Alert)
		.setTitle(editTitle ? "Rinomina preferito" : "Modifica link")
		.setView(input)
		.setNegativeButton("Annulla", null)
		.setPositiveButton("Salva", (popup, answer) -> {
		  String value = input.getText().toString().trim();
		  if (value.isEmpty()) {
			Toast.makeText(this,
				editTitle ? "Inserisci un nome" : "Inserisci un link",
				Toast.LENGTH_SHORT).show();
			return;
		  }
		  if (editTitle) bookmark.title = value;
		  else {
			String normalized = value.contains("://") ? value : "https://" + value;
			Uri uri = Uri.parse(normalized);
			String scheme = uri.getScheme() == null
				? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null
				|| uri.getHost().isEmpty()) {
			  Toast.makeText(this, "Inserisci un indirizzo web valido",
				  Toast.LENGTH_SHORT).show();
			  return;
			}
			bookmark.url = normalized;
			bookmark.host = uri.getHost();
			updateBookmarkButton();
		  }
		  persistBookmarks();
		  renderBookmarks(list, dialog, foreground, muted);
		})
		.show();
  }

  /**
   * Serializes the whole list in its current order and writes it asynchronously with apply.
   * readPreferences reads the same url, title and host keys back.
   */
  private void persistBookmarks() {
    JSONArray array = new JSONArray();
    for (Bookmark bookmark : bookmarks) {
      JSONObject item = new JSONObject();
      try {
        item.put("url", bookmark.url);
        item.put("title", bookmark.title);
        item.put("host", bookmark.host);
        array.put(item);
      } catch (JSONException ignored) {
      }
    }
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString(BOOKMARKS_KEY, array.toString()).apply();
  }

  /**
   * Steps by 0.1 and clamps to 0.7..1.6: 1.55 + 0.1 becomes 1.6. The value is stored as a float,
   * so after a restart it returns widened to double with float rounding. It applies to the current
   * page at once, and onPageFinished applies it to later loads.
   */
  private void changeZoom(double delta) {
    zoom = Math.max(0.7, Math.min(1.6, zoom + delta));
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putFloat("zoom", (float) zoom).apply();
    webView.evaluateJavascript("document.documentElement.style.zoom='" + zoom + "'", null);
  }

  /**
   * Flips and saves the theme, then recolors the existing views through applyAppearance instead of
   * rebuilding them.
   */
  private void toggleTheme() {
    isDark = !isDark;
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("dark_mode", isDark).apply();
    if (nightModeButton != null) {
        nightModeButton.setText(isDark ? "☀" : "☾");
        nightModeButton.setContentDescription(
            isDark ? "Attiva modalità giorno" : "Attiva modalità notte");
    }
    applyAppearance();
    Toast.makeText(this, isDark ? "Modalità scura" : "Modalità chiara", Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns at once until buildInterface has created root. Colors come from the same isDark
   * helpers used at build time. recolorTextControls walks whole bars, so text controls anywhere in
   * them are covered. It also resets the system UI flags to visible.
   */
  private void applyAppearance() {
    if (root == null) return;
    int background = surfaceColor();
    root.setBackgroundColor(background);
    mainColumn.setBackgroundColor(background);
    toolbar.setBackgroundColor(background);
    if (quickActions != null) {
      quickActions.setBackground(roundRect(
          isDark ? 0xff292b2e : 0xfff0f1f3, dp(24)));
      if (quickActions.getChildAt(0) instanceof ImageView)
        ((ImageView) quickActions.getChildAt(0)).setImageTintList(
            ColorStateList.valueOf(primaryTextColor()));
    }
    if (webView != null) webView.setBackgroundColor(background);
    recolorTextControls(toolbar, primaryTextColor());
    recolorTextControls(addressRow, primaryTextColor());
    if (pageTitle != null) pageTitle.setTextColor(primaryTextColor());
    if (addressField != null) {
      addressField.setTextColor(primaryTextColor());
      addressField.setHintTextColor(secondaryTextColor());
      setAddressFieldBackground(addressField);
    }
    if (welcomePanel != null) welcomePanel.setBackgroundColor(background);
	if (welcomeHeadline != null) welcomeHeadline.setTextColor(primaryTextColor());
	if (welcomeIntro != null) welcomeIntro.setTextColor(secondaryTextColor());
	if (welcomeHint != null) welcomeHint.setTextColor(secondaryTextColor());
    if (welcomeAddressField != null) {
      welcomeAddressField.setTextColor(primaryTextColor());
      welcomeAddressField.setHintTextColor(secondaryTextColor());
      setAddressFieldBackground(welcomeAddressField);
    }
    int panel = isDark ? 0xff202124 : 0xfff6f7f8;
    if (mediaBar != null) {
	  mediaBar.setBackgroundColor(panel);
      recolorTextControls(mediaBar, primaryTextColor());
    }
	if (bottomBar != null) {
	  bottomBar.setBackgroundColor(panel);
	  recolorTextControls(bottomBar, secondaryTextColor());
	}
    updateBookmarkButton();
    getWindow().setStatusBarColor(isDark ? 0xff071a28 : 0xff00223b);
    getWindow().setNavigationBarColor(isDark ? 0xff071a28 : 0xff00223b);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
  }

  /**
   * The rounded background belongs to each field's parent row, not the field, whose own background
   * is transparent.
   */
  private void setAddressFieldBackground(EditText field) {
    if (field.getParent() instanceof View) {
      ((View) field.getParent()).setBackground(
          roundRect(isDark ? 0xff282a2d : 0xfff0f1f3, dp(12)));
    }
  }

  /**
   * Recursively sets the text color of each TextView in a subtree but stops at EditText and
   * Button, TextView subclasses that keep their own colors here.
   */
  private void recolorTextControls(View view, int color) {
    if (view instanceof EditText || view instanceof Button || view == null) return;
    if (view instanceof TextView) ((TextView) view).setTextColor(color);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
        recolorTextControls(group.getChildAt(i), color);
    }
  }


  /**
   * Makes the website label clickable by finding its last occurrence in the body, the footer line.
   * setMovementMethod must run after show, because the message TextView exists only once the
   * dialog is shown.
   */
  private void showInformation() {
	String version = getInstalledVersionName();
	String body = "Versione " + version + "\n\n"
		+ "Browser per pagine e player web. La riproduzione dipende dal sito e "
		+ "dalle funzioni supportate da WebView. Link salvati e preferenze restano "
        + "su questo dispositivo.\n\nPowered by appmaker.example";
    SpannableString message = new SpannableString(body);
    String website = "appmaker.example";
    int start = body.lastIndexOf(website);
    int end = start + website.length();
    message.setSpan(new ClickableSpan() {
      @Override public void onClick(View ignored) {
        webView.loadUrl("https://appmaker.example/category/app/");
      }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Guru Streamline")
        .setMessage(message)
        .setPositiveButton("OK", null)
        .setNeutralButton("Novità", (ignored, item) -> loadChangelog())
        .setNegativeButton("Controlla aggiornamenti", (ignored, item) -> checkForUpdates())
        .create();
    dialog.show();
    TextView text = dialog.findViewById(android.R.id.message);
    if (text != null) text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Builds one text from each release that has an it list, headed by its versionName, with one
   * bullet per change. Releases without that list are skipped, and an empty result shows a fixed
   * message. A structural mismatch, such as a release without a changes object, lands in the
   * catch.
   */
  private void loadChangelog() {
	fetchJson(CHANGELOG_URL, json -> {
	  try {
		JSONArray releases = json.getJSONArray("versions");
		StringBuilder notes = new StringBuilder();
		for (int i = 0; i < releases.length(); i += 1) {
		  JSONObject release = releases.getJSONObject(i);
		  JSONArray changes = release.getJSONObject("changes").optJSONArray("it");
		  if (changes == null) continue;
		  if (notes.length() > 0) notes.append("\n\n");
		  notes.append("Versione ").append(release.optString("versionName")).append('\n');
		  for (int j = 0; j < changes.length(); j += 1)
			notes.append("• ").append(changes.getString(j)).append('\n');
		}
		if (notes.length() == 0) notes.append("Nessuna nota di aggiornamento disponibile.");
		new AlertDialog.Builder(this)
			.setTitle("Novità")
			.setMessage(notes.toString())
			.setPositiveButton("OK", null)
			.show();
	  } catch (Exception error) {
		Toast.makeText(this, "Formato del changelog non valido", Toast.LENGTH_LONG).show();
	  }
	}, "Impossibile caricare le novità");
  }

  private void checkForUpdates() {
    fetchJson(UPDATE_MANIFEST_URL, json -> {
      try {
        int latest = json.getInt("versionCode");
        int current = getInstalledVersionCode();
        String latestName = json.optString("versionName", "");
        if (latest <= current) {
          new AlertDialog.Builder(this)
              .setTitle("Aggiornamenti")
              .setMessage("L’app è aggiornata (versione " + latestName + ").")
              .setPositiveButton("OK", null)
              .show();
          return;
        }
        String apkUrl = json.optString("apkUrl", "");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("Aggiornamento disponibile")
            .setMessage("È disponibile Guru Streamline " + latestName
                + ".\n\nConsulta le novità prima di installare.")
            .setNegativeButton("Annulla", null)
            .setNeutralButton("Novità", (ignored, item) -> loadChangelog());
        if (apkUrl.startsWith("https://")) {
          dialog.setPositiveButton("Scarica", (ignored, item) -> {
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception error) {
              Toast.makeText(this, "Impossibile aprire il download", Toast.LENGTH_LONG).show();
            }
          });
        }
        dialog.show();
      } catch (Exception error) {
        Toast.makeText(this, "Manifest di aggiornamento non valido", Toast.LENGTH_LONG).show();
      }
    }, "Impossibile controllare gli aggiornamenti");
  }

  /**
   * Falls back to a fixed label when package info cannot be read.
   */
  private String getInstalledVersionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception error) {
      return "sconosciuta";
    }
  }

  /**
   * Uses the long version code on API 28 and later, clamped to Integer.MAX_VALUE so the int
   * comparison in checkForUpdates cannot wrap. The 0 returned on failure makes any published code
   * look newer.
   */
  private int getInstalledVersionCode() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? (int) Math.min(Integer.MAX_VALUE, info.getLongVersionCode()) : info.versionCode;
    } catch (Exception error) {
      return 0;
    }
  }

  /**
   * Callback run on the UI thread with the parsed object; failures never reach it and show the
   * caller's error text instead.
   */
  private interface JsonResult {
    void onResult(JSONObject json);
  }

  /**
   * Performs a GET on a new thread with 10 s connect and read timeouts. Only an HTTP 200 body is
   * read, with its lines joined without separators, which valid JSON tolerates. A different
   * status, a network error or a parse error leaves json null. The result is posted to the UI
   * thread and dropped if the activity is finishing or destroyed, so callbacks can safely build
   * dialogs.
   */
  private void fetchJson(String address, JsonResult result, String errorText) {
    Toast.makeText(this, "Caricamento…", Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      JSONObject json = null;
      try {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            StringBuilder value = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                     connection.getInputStream(), StandardCharsets.UTF_8))) {
              String line;
              while ((line = reader.readLine()) != null) value.append(line);
            }
            json = new JSONObject(value.toString());
          }
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {
      }
      // Copied into an effectively final local so the UI-thread lambda can capture it.
      JSONObject response = json;
      runOnUiThread(() -> {
		if (isFinishing() || isDestroyed()) return;
        if (response == null) Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        else result.onResult(response);
      });
    }, "streamline-update-check").start();
  }

  /**
   * The labels use a comma as decimal separator, and the button shows the same label with a
   * period: 1,25× becomes 1.25×. The entry of rates at the same index is sent as the rate command.
   */
  private void showSpeedMenu() {
    String[] labels = {"0,5×", "0,75×", "1×", "1,25×", "1,5×", "1,75×", "2×"};
    new AlertDialog.Builder(this)
        .setTitle("Velocità di riproduzione")
        .setItems(labels, (dialog, which) -> {
          double[] rates = {0.5, 0.75, 1, 1.25, 1.5, 1.75, 2};
          speedButton.setText(labels[which].replace(',', '.'));
          mediaCommand("rate", rates[which]);
        })
        .show();
  }

  /**
   * Does nothing while a custom view is showing, and exits when the player is already expanded.
   * The expansion is done on an element inside the page, not through the WebView's fullscreen. The
   * native chrome is hidden only after the script reports success, so a page with no candidate
   * keeps its layout and shows a toast.
   */
  private void toggleEmbeddedPlayerFullscreen() {
	if (customViewShowing) return;
	if (embeddedPlayerFullscreen) {
	  exitEmbeddedPlayerFullscreen();
	  return;
	}
	// Allarga alla finestra il video più grande o, in mancanza, l'iframe toccato
	// (o il più grande), salvandone lo stile per poterlo ripristinare.
    String script =
		"(function(){if(window.__streamlineExpandedPlayer)return true;"
		+ "const visible=e=>{const r=e.getBoundingClientRect(),s=getComputedStyle(e);"
		+ "return r.width>100&&r.height>60&&s.display!=='none'&&s.visibility!=='hidden'"
		+ "&&Number(s.opacity||1)>0;};"
		+ "const videos=[...document.querySelectorAll('video,audio')].filter(visible);"
		+ "let target=videos.sort((a,b)=>b.getBoundingClientRect().width*b.getBoundingClientRect().height"
		+ "-a.getBoundingClientRect().width*a.getBoundingClientRect().height)[0];"
		+ "if(!target){const frames=[...document.querySelectorAll('iframe')].filter(visible);"
		+ "const x=" + lastWebTouchX + ",y=" + lastWebTouchY + ";"
		+ "target=frames.find(f=>{const r=f.getBoundingClientRect();"
		+ "return x>=r.left&&x<=r.right&&y>=r.top&&y<=r.bottom;})||"
		+ "frames.sort((a,b)=>b.getBoundingClientRect().width*b.getBoundingClientRect().height"
		+ "-a.getBoundingClientRect().width*a.getBoundingClientRect().height)[0];}"
		+ "if(!target)return false;window.__streamlineExpandedPlayer=target;"
		+ "window.__streamlineExpandedPlayerStyle=target.getAttribute('style');"
		+ "target.style.setProperty('position','fixed','important');"
		+ "target.style.setProperty('inset','0','important');"
		+ "target.style.setProperty('width','100vw','important');"
		+ "target.style.setProperty('height','100vh','important');"
		+ "target.style.setProperty('max-width','none','important');"
		+ "target.style.setProperty('max-height','none','important');"
		+ "target.style.setProperty('margin','0','important');"
		+ "target.style.setProperty('z-index','2147483647','important');"
		+ "target.style.setProperty('background','#000','important');"
		+ "target.style.setProperty('transform','none','important');"
		+ "return true;})()";
    // On success, records the media bar's visibility and the requested orientation for exit to
    // restore. It then forces landscape from the sensor, hides the system bars, reapplies insets
    // to drop the column padding, and on API 33 and later registers a back callback that exits the
    // mode.
    webView.evaluateJavascript(script, value -> {
      if (!"true".equals(value)) {
        Toast.makeText(this, "Non trovo il player da ingrandire", Toast.LENGTH_SHORT).show();
        return;
      }
      embeddedPlayerFullscreen = true;
	  mediaBarWasVisibleBeforeFullscreen = mediaBar.getVisibility() == View.VISIBLE;
      toolbar.setVisibility(View.GONE);
      addressRow.setVisibility(View.GONE);
	  progressBar.setVisibility(View.GONE);
	  mediaBar.setVisibility(View.GONE);
	  if (bottomBar != null) bottomBar.setVisibility(View.GONE);
      orientationBeforeEmbeddedFullscreen = getRequestedOrientation();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
	  root.requestApplyInsets();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        fullscreenBackCallback = MainActivity.this::exitEmbeddedPlayerFullscreen;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY, fullscreenBackCallback);
      }
    });
  }

  /**
   * Restores the element's original style attribute, removing it when there was none, then brings
   * back the chrome and the orientation saved on entry. The progress bar stays hidden until the
   * next load shows it, and the media poll is posted so the bar refreshes right away.
   */
  private void exitEmbeddedPlayerFullscreen() {
    if (!embeddedPlayerFullscreen) return;
    embeddedPlayerFullscreen = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && fullscreenBackCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(fullscreenBackCallback);
      fullscreenBackCallback = null;
    }
    if (webView != null) webView.evaluateJavascript(
        "(function(){const e=window.__streamlineExpandedPlayer;if(!e)return false;"
        + "const s=window.__streamlineExpandedPlayerStyle;"
        + "if(s===null)e.removeAttribute('style');else e.setAttribute('style',s);"
        + "window.__streamlineExpandedPlayer=null;"
        + "window.__streamlineExpandedPlayerStyle=null;return true;})()", null);
    toolbar.setVisibility(View.VISIBLE);
    addressRow.setVisibility(View.VISIBLE);
	progressBar.setVisibility(View.GONE);
	mediaBar.setVisibility(mediaBarWasVisibleBeforeFullscreen ? View.VISIBLE : View.GONE);
	if (bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
    setRequestedOrientation(orientationBeforeEmbeddedFullscreen);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	root.requestApplyInsets();
    handler.post(mediaPoll);
  }

  /**
   * Reads the poll result, which arrives as a JSON-encoded JS value. The marker __embedded__ means
   * frames exist but no readable player. An empty string, or any non-string such as null from a
   * failed script, clears the state and hides the bar unless the fallback flag is set. Otherwise
   * the inner string is the player's JSON. With time 90 and duration 360 the seek bar goes to 250
   * of 1000 and the label reads 1:30 / 6:00.
   */
  private void updateMedia(String raw) {
    try {
      Object parsed = new JSONTokener(raw).nextValue();
      if ("__embedded__".equals(parsed)) {
        showMediaBarUnavailable();
        return;
      }
      if (!(parsed instanceof String) || ((String) parsed).isEmpty()) {
        durationSeconds = 0; currentSeconds = 0;
		hideMediaBarIfNoEmbeddedPlayer();
        setMediaControlsEnabled(false);
		mediaSeek.setProgress(0);
		mediaTime.setText("—:— / —:—");
        return;
      }
      JSONObject json = new JSONObject((String) parsed);
      durationSeconds = json.optDouble("duration", 0);
      currentSeconds = json.optDouble("time", 0);
      mediaPlaying = json.optBoolean("playing", false);
      mediaBar.setVisibility(View.VISIBLE);
      // Controls are enabled only for a finite positive duration, so a player reporting no usable
      // duration shows the bar with its controls disabled.
      setMediaControlsEnabled(durationSeconds > 0 && Double.isFinite(durationSeconds));
      playButton.setText(mediaPlaying ? "Ⅱ" : "▶");
      playButton.setContentDescription(mediaPlaying ? "Pausa" : "Riproduci");
      // editingSeek is true from touch-down to lift, so polled positions do not pull the thumb
      // away from the user's drag.
      if (!editingSeek && durationSeconds > 0) {
        mediaSeek.setProgress((int) Math.max(0, Math.min(1000, currentSeconds * 1000 / durationSeconds)));
      }
      mediaTime.setText(formatTime(currentSeconds) + " / " + formatTime(durationSeconds));
	} catch (Exception ignored) {
	  durationSeconds = 0;
	  hideMediaBarIfNoEmbeddedPlayer();
	  setMediaControlsEnabled(false);
    }
  }

  /**
   * Walks the top document and each iframe document it can reach, using ds as a growing queue;
   * cross-origin frames give no contentDocument and are skipped. The first document with a video
   * or audio element supplies playing, duration and time. Failing that, the data the media bridge
   * stored is returned, and failing that, the marker if any iframe exists or an empty string if
   * none does.
   */
  private void pollMediaNow() {
    if (webView == null || webView.getUrl() == null || activityDestroyed) return;
    String script =
        "(function(){const ds=[document];let embedded=false;"
        + "for(let i=0;i<ds.length;i++){try{for(const f of ds[i].querySelectorAll('iframe')){embedded=true;"
        + "if(f.contentDocument)ds.push(f.contentDocument);}}catch(e){}}"
        + "for(const d of ds){const m=d.querySelector('video,audio');if(m) return JSON.stringify({playing:!m.paused&&!m.ended,duration:m.duration||0,time:m.currentTime||0});}"
        + "if(window.__streamlineRemoteMedia)return JSON.stringify(window.__streamlineRemoteMedia);"
        + "return embedded?'__embedded__':'';})()";
    webView.evaluateJavascript(script, this::updateMedia);
  }

  /**
   * Checks again 1.4 s after load for a visible iframe larger than 80 by 60 or any media element,
   * and if one exists shows the disabled media bar. Both the delayed task and its callback compare
   * the WebView's URL with the one captured here, so a check meant for an old page does not act on
   * a new one.
   */
  private void schedulePlayerBarFallback() {
    if (webView == null || mediaBar == null) return;
    String address = webView.getUrl();
    handler.postDelayed(() -> {
      if (activityDestroyed || webView == null || mediaBar == null
          || !address.equals(webView.getUrl())) return;
      webView.evaluateJavascript(
          "(function(){const f=[...document.querySelectorAll('iframe')].some(x=>{"
          + "const r=x.getBoundingClientRect(),s=getComputedStyle(x);"
          + "return r.width>80&&r.height>60&&s.display!=='none'&&s.visibility!=='hidden';});"
          + "const m=!!document.querySelector('video,audio');return f||m;})()", value -> {
            if (activityDestroyed || webView == null
                || !address.equals(webView.getUrl())) return;
            if ("true".equals(value))
              showMediaBarUnavailable();
          });
    }, 1400);
  }

  private void showMediaBarUnavailable() {
	// Mostra la barra con i comandi disattivati quando la pagina contiene un
	// player che non espone i propri controlli.
	if (mediaBar == null) return;
	// The TRUE tag tells hideMediaBarIfNoEmbeddedPlayer to leave the bar visible; onPageStarted
	// clears it on the next load.
	mediaBar.setTag(Boolean.TRUE);
	mediaBar.setVisibility(View.VISIBLE);
	durationSeconds = 0;
	currentSeconds = 0;
	mediaTime.setText("—:— / —:—");
	setMediaControlsEnabled(false);
  }

  /**
   * Hides the bar unless showMediaBarUnavailable has flagged the current page as holding a player.
   */
  private void hideMediaBarIfNoEmbeddedPlayer() {
	if (mediaBar != null && !Boolean.TRUE.equals(mediaBar.getTag()))
	  mediaBar.setVisibility(View.GONE);
  }

  /**
   * Guards against a call before the controls exist; otherwise it enables or disables all four
   * controls together and fades them to 45% when disabled.
   */
  private void setMediaControlsEnabled(boolean enabled) {
    if (playButton == null) return;
    playButton.setEnabled(enabled);
    mediaSeek.setEnabled(enabled);
    speedButton.setEnabled(enabled);
    mediaFullscreenButton.setEnabled(enabled);
    playButton.setAlpha(enabled ? 1f : 0.45f);
    mediaSeek.setAlpha(enabled ? 1f : 0.45f);
    speedButton.setAlpha(enabled ? 1f : 0.45f);
    mediaFullscreenButton.setAlpha(enabled ? 1f : 0.45f);
  }

  /**
   * Applies a command to media elements in the top document and all same-origin frame documents,
   * then relays it by postMessage to frames whose host belongs to the trusted family, where
   * FRAME_MEDIA_BRIDGE_SCRIPT obeys it. play, pause and rate go to every element; seek goes to the
   * first playing element or else the first found. JSONObject.quote makes the command a valid JS
   * string literal, and the value is written with Double.toString or as null. A false result,
   * meaning no local element and no message sent, shows a toast.
   */
  private void mediaCommand(String command, Double value) {
    String arg = value == null ? "null" : Double.toString(value);
    String script =
        "(function(){const ds=[document];for(let i=0;i<ds.length;i++){try{for(const f of ds[i].querySelectorAll('iframe')) if(f.contentDocument)ds.push(f.contentDocument)}catch(e){}}const m=[];"
        + "for(const d of ds) m.push(...d.querySelectorAll('video,audio'));const c=m.find(x=>!x.paused&&!x.ended)||m[0];"
        + "if(" + JSONObject.quote(command) + "==='play')m.forEach(x=>x.play().catch(()=>{}));"
        + "if(" + JSONObject.quote(command) + "==='pause')m.forEach(x=>x.pause());"
        + "if(" + JSONObject.quote(command) + "==='seek'&&c)c.currentTime=" + arg + ";"
        + "if(" + JSONObject.quote(command) + "==='rate')m.forEach(x=>x.playbackRate=" + arg + ");"
        + "let sent=false;const broadcast=d=>{for(const f of d.querySelectorAll('iframe')){try{"
        + "if(" + JSONObject.quote(command) + "==='fullscreen'){"
        + "f.setAttribute('allowfullscreen','');f.setAttribute('allow','fullscreen *');}"
        + "const h=new URL(f.src,location.href).hostname;"
        + "if(h==='vixcloud.cc'||h.endsWith('.vixcloud.cc')){"
        + "f.contentWindow.postMessage({__streamlineCommand:true,action:"
        + JSONObject.quote(command) + ",value:" + arg + "},'*');sent=true;"
        + "}if(f.contentDocument)broadcast(f.contentDocument);}catch(e){}}};"
        + "broadcast(document);return !!c||sent;})()";
    webView.evaluateJavascript(script, result -> {
      if (!"true".equals(result))
        Toast.makeText(this, "Il player incorporato non espone questi controlli", Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * Clears customViewShowing before calling the callback, so a nested call to exitCustomView (for
   * example through onHideCustomView) returns at once. The callback is called only after the
   * custom view is detached and the main column is visible again.
   */
  private void exitCustomView() {
	if (!customViewShowing) return;
	customViewShowing = false;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && fullscreenBackCallback != null) {
	  getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(fullscreenBackCallback);
	  fullscreenBackCallback = null;
	}
	fullscreenContainer.removeAllViews();
	fullscreenContainer.setVisibility(View.GONE);
	mainColumn.setVisibility(View.VISIBLE);
	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	customView = null;
	if (customViewCallback != null) customViewCallback.onCustomViewHidden();
	customViewCallback = null;
	root.requestApplyInsets();
	handler.post(mediaPoll);
  }

  /**
   * Sets the flag first so callbacks already queued return early, then stops the poll and detaches
   * both clients before destroying the WebView, so no client callback arrives during teardown.
   * Nulling webView makes the null checks in the poll and callbacks skip it afterwards.
   */
  @Override protected void onDestroy() {
	activityDestroyed = true;
	handler.removeCallbacks(mediaPoll);
	if (webView != null) {
	  webView.stopLoading();
	  webView.setWebChromeClient(null);
	  webView.setWebViewClient(null);
	  webView.clearHistory();
	  webView.removeAllViews();
	  webView.destroy();
	  webView = null;
	}
	super.onDestroy();
  }

  /**
   * Unwinds in priority order: custom view, expanded player, page fullscreen, page history. Only
   * when none applies does back leave the activity.
   */
  @Override public void onBackPressed() {
	if (customViewShowing) exitCustomView();
    else if (embeddedPlayerFullscreen) exitEmbeddedPlayerFullscreen();
	else if (pageFullscreen) togglePageFullscreen();
    else if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  /**
   * Catches the back key on release for the three fullscreen modes, in the same order as
   * onBackPressed, before normal key dispatch runs. History navigation and leaving the activity
   * are left to onBackPressed.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				  && event.getAction() == KeyEvent.ACTION_UP) {
	  if (customViewShowing) {
		exitCustomView();
		return true;
	  }
	  if (embeddedPlayerFullscreen) {
		exitEmbeddedPlayerFullscreen();
		return true;
	  }
	  if (pageFullscreen) {
		togglePageFullscreen();
		return true;
	  }
	}
	return super.dispatchKeyEvent(event);
  }

  /**
   * Hides or shows the toolbar, address row, progress bar and bottom bar together and switches the
   * system bars, while the WebView and media bar stay as they are. requestApplyInsets reruns the
   * inset listener, which drops the column padding while pageFullscreen is set.
   */
  private void togglePageFullscreen() {
    pageFullscreen = !pageFullscreen;
    addressRow.setVisibility(pageFullscreen ? View.GONE : View.VISIBLE);
    toolbar.setVisibility(pageFullscreen ? View.GONE : View.VISIBLE);
	progressBar.setVisibility(pageFullscreen ? View.GONE : View.VISIBLE);
	if (bottomBar != null)
		bottomBar.setVisibility(pageFullscreen ? View.GONE : View.VISIBLE);
    getWindow().getDecorView().setSystemUiVisibility(
        pageFullscreen ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
    root.requestApplyInsets();
  }

  /**
   * Text-glyph button that runs the given action on click. Multi-character glyphs get a smaller
   * size: the speed label 1× is 17 sp, and a single arrow is 23 sp.
   */
  private TextView iconButton(String glyph, String description, Runnable action) {
    TextView button = new TextView(this);
    button.setText(glyph);
	button.setTextSize(glyph.length() > 1 ? 17f : 23f);
    button.setTextColor(primaryTextColor());
    button.setGravity(Gravity.CENTER);
    button.setContentDescription(description);
    button.setFocusable(true);
    button.setOnClickListener(v -> action.run());
    return button;
  }

  /**
   * The radius argument goes through dp before use, so it is scaled by screen density.
   */
  private GradientDrawable roundRect(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /**
   * Converts density-independent units to whole pixels, rounding to nearest: 14 at density 2.75 is
   * 38.5, which rounds to 39.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Theme palette shared by the build and recolor code; each method picks the dark or light
   * variant from isDark at call time.
   */
  private int surfaceColor() { return isDark ? 0xff121416 : 0xffffffff; }
  private int primaryTextColor() { return isDark ? 0xfff0f2f4 : 0xff16181b; }
  private int secondaryTextColor() { return isDark ? 0xffa8adb3 : 0xff70757b; }

  /**
   * Minutes and seconds only, with no upper limit on minutes: 125.7 s gives 2:05 and 3725 s gives
   * 62:05. Fractions are truncated, and NaN, infinite or negative input shows 0:00.
   */
  private String formatTime(double seconds) {
    if (!Double.isFinite(seconds) || seconds < 0) seconds = 0;
    int total = (int) seconds;
    return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
  }

  /**
   * Mutable record of one saved link. editBookmarkText changes its fields in place, and entries in
   * the list are told apart by identity, not by content.
   */
  private static final class Bookmark {
    String url, title, host;
    Bookmark(String url, String title, String host) {
      this.url = url; this.title = title; this.host = host;
    }
  }
}
