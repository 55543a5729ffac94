/*
 * Drives the launcher activity under Robolectric and checks what a user sees and what gets saved:
 * address entry, history navigation, bookmarks, menu actions, ad filtering, long-press actions,
 * the media bar and the fullscreen layers. Every WebView is shadowed by RecordingWebView, which
 * keeps each script and callback without running anything, so a test plays the page by answering a
 * recorded callback. The helpers find views by their text, hint or content description, pick popup
 * items through their shadows, and read the bookmarks back as JSON from the "guru_streamline"
 * preferences. launch() clears the recorded scripts, so each test and each relaunch starts from an
 * empty record.
 */
package com.rallavia.streamline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers RecordingWebView for every test in this class; without it evaluateJavascript would
 * record nothing, and script() and answer() would find no script.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
  /** Keeps every script sent to the page with its callback, so a test can answer as the page. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static, so shared by every activity and test in the JVM; only launch() and one test clear
     * them. The two lists run in parallel, so index i in scripts belongs to the callback at index
     * i.
     */
    static final ArrayList<String> scripts = new ArrayList<>();
    static final ArrayList<ValueCallback<String>> callbacks = new ArrayList<>();
    /**
     * Super is not called, so no script runs and no value comes back until a test calls the stored
     * callback itself.
     */
    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.add(callback);
    }
  }

  /** Starts the activity that the packed manifest's launcher intent names, as Android does. */
  static MainActivity launch() throws Exception {
    RecordingWebView.scripts.clear();
    RecordingWebView.callbacks.clear();
    Context context = RuntimeEnvironment.getApplication();
    // The activity class comes from the manifest's launcher entry, not from a fixed name, so a
    // launcher that is not a MainActivity subclass fails at asSubclass with a ClassCastException.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    // setup() takes the activity through create, start, resume and makes it visible, so isShown()
    // checks on its views are meaningful.
    return (MainActivity) Robolectric.buildActivity(type.asSubclass(MainActivity.class), intent)
        .setup().get();
  }

  /** The first view whose text, hint or content description is the label. */
  static View view(View root, String label) {
    // A TextView matches on its text or its hint, and any view matches on its content description;
    // the search is depth-first in child order and returns the first match.
    TextView text = root instanceof TextView ? (TextView) root : null;
    if (text != null && (label.equals(text.getText().toString()) || label.equals(String.valueOf(text.getHint())))
        || label.equals(String.valueOf(root.getContentDescription()))) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = view(((ViewGroup) root).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  /**
   * Only searches the activity's own window, so dialogs and sheets must be searched through their
   * own decor view with the other overload.
   */
  static View view(MainActivity activity, String label) {
    return view(activity.getWindow().getDecorView(), label);
  }

  static void click(MainActivity activity, String label) {
    // Fails with the label as message when performClick returns false, meaning no click listener
    // is set; a label that matches no view throws NullPointerException instead.
    assertTrue(label, view(activity, label).performClick());
  }

  static void choose(PopupMenu popup, String title) {
    Menu menu = popup.getMenu();
    // Calls the popup's listener directly with the first item whose title matches exactly, rather
    // than clicking a shown item; no match fails the test.
    for (int i = 0; i < menu.size(); i++)
      if (menu.getItem(i).getTitle().toString().equals(title)) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        return;
      }
    fail("no menu item " + title);
  }

  static void menu(MainActivity activity, String title) {
    // The "⋯" button opens the overflow popup, and the newest popup recorded by Robolectric is the
    // one searched.
    click(activity, "⋯");
    choose(ShadowPopupMenu.getLatestPopupMenu(), title);
  }

  static WebView web(MainActivity activity) {
    // Found by position: the welcome title's grandparent is the content container, and its child 1
    // is the WebView, so changing that layout breaks this helper.
    return (WebView) ((ViewGroup) view(activity, "Guarda i tuoi streaming").getParent().getParent())
        .getChildAt(1);
  }

  static EditText addressField(MainActivity activity) {
    return (EditText) view(activity, "Incolla un link di una pagina o di un embed");
  }

  /** Opens the address from the address field, then plays the page's start and finish. */
  static WebView open(MainActivity activity, String address) {
    addressField(activity).setText(address);
    click(activity, "➜");
    WebView web = web(activity);
    // Robolectric loads no page, so the client's start and finish callbacks are fired here by
    // hand; any script the activity sends on those events ends up in the record.
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, web.getUrl(), null);
    client.onPageFinished(web, web.getUrl());
    return web;
  }

  /** Answers the newest script that contains the marker, as the page would. */
  static void answer(String marker, String value) {
    // lastIndexOf on the full text of the newest matching script picks the same entry script()
    // found. The value must be what WebView would hand back, a JSON-encoded result, hence
    // JSONObject.quote around object text in the tests.
    RecordingWebView.callbacks.get(RecordingWebView.scripts.lastIndexOf(script(marker)))
        .onReceiveValue(value);
  }

  /** The newest script sent to the page that contains the marker. */
  static String script(String marker) {
    // Walks from the end so the newest script with the marker wins when several were sent.
    for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--)
      if (RecordingWebView.scripts.get(i).contains(marker)) return RecordingWebView.scripts.get(i);
    throw new AssertionError("no script with " + marker);
  }

  static void back(MainActivity activity) {
    // Sends both key down and key up, so the activity reacts whichever of the two it handles.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  static String clipboard(MainActivity activity) {
    // Reads the first item's text; an empty clipboard throws NullPointerException here.
    return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
        .getText().toString();
  }

  static SharedPreferences prefs(MainActivity activity) {
    // The preferences file the activity must write to; tests read bookmarks, zoom, theme and ad
    // blocking from it.
    return activity.getSharedPreferences("guru_streamline", Context.MODE_PRIVATE);
  }

  @Test public void launcherStartsToolbarAndWelcomePanel() throws Exception {
    MainActivity activity = launch();
    View title = view(activity, "Guru Streamline");
    // The view beside the title, child 0 of the same row, is an ImageView that must carry a
    // drawable.
    assertNotNull(((ImageView) ((ViewGroup) title.getParent()).getChildAt(0)).getDrawable());
    assertTrue(view(activity, "Guarda i tuoi streaming").isShown());
    assertTrue(view(activity, "Apri i preferiti salvati").isShown());
    assertTrue(view(activity, "⋯").isShown());
    assertTrue(addressField(activity).isShown());
    // With no media on the page the play control stays hidden while the fullscreen button is
    // shown.
    assertFalse(view(activity, "Riproduci").isShown());
    assertTrue(view(activity, "⛶  Schermo intero").isShown());
  }

  @Test public void welcomeFieldOpensAddressAndPageLoadShowsIt() throws Exception {
    MainActivity activity = launch();
    ((EditText) view(activity, "https://example.com/player")).setText("example.com/film");
    click(activity, "Apri");
    WebView web = web(activity);
    assertEquals("https://example.com/film", web.getUrl());
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    // The progress view is child 2 of the WebView's grandparent and is visible only between page
    // start and finish.
    View progress = ((ViewGroup) web.getParent().getParent()).getChildAt(2);
    assertTrue(progress.isShown());
    assertFalse(view(activity, "Guarda i tuoi streaming").isShown());
    assertTrue(web.isShown());
    // A received page title replaces the header text, while the address field keeps the full URL.
    shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Il film");
    assertTrue(view(activity, "Il film").isShown());
    assertEquals("https://example.com/film", addressField(activity).getText().toString());
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    assertFalse(progress.isShown());
  }

  @Test public void addressRulesDefaultSchemeEmptyAndRejected() throws Exception {
    MainActivity activity = launch();
    EditText field = addressField(activity);
    // An empty field with the Go action loads nothing.
    field.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertNull(web(activity).getUrl());
    // Both an ftp address and an https scheme with no host are refused with a toast, and no URL is
    // loaded.
    for (String bad : new String[] {"ftp://example.com/file", "https://"}) {
      field.setText(bad);
      click(activity, "➜");
      assertNull(web(activity).getUrl());
      assertEquals("Inserisci un indirizzo web valido", ShadowToast.getTextOfLatestToast());
    }
    field.setText("  example.com/live ");
    field.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://example.com/live", web(activity).getUrl());
  }

  @Test public void pasteMirrorsFieldsAndClearEmptiesThem() throws Exception {
    MainActivity activity = launch();
    click(activity, "Incolla URL dagli appunti");
    // With an empty clipboard, pasting only shows a toast.
    assertEquals("Gli appunti non contengono un link", ShadowToast.getTextOfLatestToast());
    activity.getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("link", " example.com/tv "));
    click(activity, "Incolla URL dagli appunti");
    EditText welcome = (EditText) view(activity, "https://example.com/player");
    assertEquals("example.com/tv", addressField(activity).getText().toString());
    assertEquals("example.com/tv", welcome.getText().toString());
    // Clearing empties the welcome field too and hides the clear button itself.
    click(activity, "Cancella indirizzo");
    assertEquals("", welcome.getText().toString());
    assertEquals(View.GONE, view(activity, "Cancella indirizzo").getVisibility());
  }

  @Test public void navigationButtonsAndBackKeyGoThroughHistoryThenLeave() throws Exception {
    MainActivity activity = launch();
    WebView web = open(activity, "https://example.com/a");
    // Both history buttons start dimmed to 0.35 alpha, as a fresh page has no history.
    assertEquals(0.35f, view(activity, "Indietro").getAlpha(), 0f);
    assertEquals(0.35f, view(activity, "Avanti").getAlpha(), 0f);
    click(activity, "Ricarica");
    // Pressing Ricarica here does not call WebView.reload(), so the count stays 0.
    assertEquals(0, shadowOf(web).getReloadInvocations());
    shadowOf(web).setCanGoBack(true);
    // Button state is refreshed on page finish, so canGoBack must be set first; Indietro then
    // turns fully opaque.
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    assertEquals(1f, view(activity, "Indietro").getAlpha(), 0f);
    click(activity, "Indietro");
    back(activity);
    // The Indietro button and the back key each call goBack once, giving 2, and the activity stays
    // open.
    assertEquals(2, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    // With no history left, back finishes the activity.
    back(activity);
    assertTrue(activity.isFinishing());
  }

  @Test public void bookmarkSaveKeepsOnePerUrlNewestFirstAndComesBack() throws Exception {
    MainActivity activity = launch();
    click(activity, "Salva questa pagina nei preferiti");
    // Saving with no page open is refused with a toast.
    assertEquals("Apri prima una pagina", ShadowToast.getTextOfLatestToast());
    WebView web = open(activity, "https://a.example/one");
    shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Uno");
    click(activity, "Salva questa pagina nei preferiti");
    assertEquals("Link salvato", ShadowToast.getTextOfLatestToast());
    // After saving, the star's content description changes and its drawable is the filled bookmark
    // icon.
    ImageView button = (ImageView) view(activity, "Pagina già salvata nei preferiti");
    assertEquals(R.drawable.ic_bookmark_filled, shadowOf(button.getDrawable()).getCreatedFromResId());
    open(activity, "https://b.example/two");
    menu(activity, "Salva link nei preferiti");
    // Saving a, then b, then a again keeps one entry per URL and moves a to the front, giving [a,
    // b].
    open(activity, "https://a.example/one");
    menu(activity, "Salva link nei preferiti");
    assertEquals("[\"https://a.example/one\",\"https://b.example/two\"]", urls(activity));

    // A new activity reads the saved list from preferences, and the sheet labels each row by its
    // host.
    MainActivity next = launch();
    click(next, "Apri i preferiti salvati");
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertNotNull(view(sheet, "a.example"));
    assertNotNull(view(sheet, "b.example"));
  }

  @Test public void bookmarksSheetOpensReordersAndEdits() throws Exception {
    MainActivity activity = launch();
    click(activity, "Apri i preferiti salvati");
    Dialog sheet = ShadowDialog.getLatestDialog();
    // With nothing saved, the sheet shows only the empty-list text.
    assertNotNull(view(sheet.getWindow().getDecorView(),
        "Nessun link salvato.\nApri una pagina e premi ☆ per aggiungerla."));
    sheet.dismiss();
    // Saving c, b, then a leaves them newest first: a, b, c.
    for (String page : new String[] {"https://c.example/", "https://b.example/", "https://a.example/"}) {
      open(activity, page);
      menu(activity, "Salva link nei preferiti");
    }
    click(activity, "Apri i preferiti salvati");
    // Runs posted main-looper work so the sheet is built before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    sheet = ShadowDialog.getLatestDialog();
    // The list is three levels above a row's host label; rows a, b, c sit at children 0, 2 and 4,
    // so the third row is index 4.
    ViewGroup list = (ViewGroup) view(sheet.getWindow().getDecorView(), "a.example").getParent()
        .getParent().getParent();
    View first = list.getChildAt(0), third = list.getChildAt(4);
    // The drag carries row a's tag as local state and is dropped on row c, moving a into c's
    // place: [a, b, c] becomes [b, c, a].
    for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
      third.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
          .setLocalState(first.getTag()).build());
    assertEquals("[\"https://b.example/\",\"https://c.example/\",\"https://a.example/\"]",
        urls(activity));

    // The first row is now b; renaming sets its "title" to "Bi".
    editFirst(activity, sheet, "Rinomina", "Bi");
    assertEquals("Bi", saved(activity).getJSONObject(0).getString("title"));
    // A blank link is refused with "Inserisci un link", an ftp link with the invalid-address
    // toast, and neither changes the list.
    editFirst(activity, sheet, "Modifica link", " ");
    assertEquals("Inserisci un link", ShadowToast.getTextOfLatestToast());
    editFirst(activity, sheet, "Modifica link", "ftp://b.example/");
    assertEquals("Inserisci un indirizzo web valido", ShadowToast.getTextOfLatestToast());
    editFirst(activity, sheet, "Modifica link", "d.example/new");
    assertEquals("https://d.example/new", new JSONArray(urls(activity)).getString(0));
    assertNotNull(view(sheet.getWindow().getDecorView(), "d.example"));
    // Copy and delete open no dialog, hence the null value; deleting the first entry leaves [c,
    // a].
    editFirst(activity, sheet, "Copia link", null);
    assertEquals("https://d.example/new", clipboard(activity));
    editFirst(activity, sheet, "Elimina", null);
    assertEquals("[\"https://c.example/\",\"https://a.example/\"]", urls(activity));

    ((View) view(sheet.getWindow().getDecorView(), "c.example").getParent().getParent()).performClick();
    assertEquals("https://c.example/", web(activity).getUrl());
    assertFalse(sheet.isShowing());
  }

  /** The bookmarks as saved in the preferences. */
  static JSONArray saved(MainActivity activity) throws Exception {
    return new JSONArray(prefs(activity).getString("bookmarks", ""));
  }

  /** The saved bookmarks' URLs in order, as a JSON array. */
  static String urls(MainActivity activity) throws Exception {
    JSONArray saved = saved(activity), urls = new JSONArray();
    for (int i = 0; i < saved.length(); i++) urls.put(saved.getJSONObject(i).getString("url"));
    // org.json writes slashes as "\/", so they are turned back to "/" to compare against plain URL
    // text.
    return urls.toString().replace("\\/", "/");
  }

  /** Picks an action of the first bookmark's edit menu and, with a value, saves it. */
  static void editFirst(MainActivity activity, Dialog sheet, String action, String value) {
    // Uses the first "Modifica preferito" button in the sheet, which belongs to the first row.
    view(sheet.getWindow().getDecorView(), "Modifica preferito").performClick();
    choose(ShadowPopupMenu.getLatestPopupMenu(), action);
    if (value == null) return;
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(edit).getView()).setText(value);
    // Confirms the edit dialog, then runs posted work so the saved list and the sheet are updated
    // before the caller checks them.
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void menuCopiesPageLinkAndListsPageLinks() throws Exception {
    MainActivity activity = launch();
    open(activity, "https://example.com/page");
    menu(activity, "Copia link della pagina");
    assertEquals("https://example.com/page", clipboard(activity));
    menu(activity, "Link in questa pagina");
    // The marker picks the link-collecting script; its reply is itself a JSON string, so it is
    // quoted once more as WebView would return it, and an empty list gives a toast.
    answer("a.slice(0,80)", JSONObject.quote("[]"));
    assertEquals("Nessun link trovato nella pagina", ShadowToast.getTextOfLatestToast());
    menu(activity, "Link in questa pagina");
    // Of two entries with the same URL only the first is listed; its title " Film \n A " is
    // collapsed to "Film A" and put above the URL, and an empty title leaves the URL alone.
    answer("a.slice(0,80)", JSONObject.quote("[{\"url\":\"https://a.example/x\",\"title\":\" Film \\n A \"},"
        + "{\"url\":\"https://a.example/x\",\"title\":\"again\"},{\"url\":\"https://b.example/\",\"title\":\"\"}]"));
    AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Arrays.asList("Film A\nhttps://a.example/x", "https://b.example/"),
        Arrays.asList(shadowOf(links).getItems()).stream().map(String::valueOf)
            .collect(java.util.stream.Collectors.toList()));
    // Clicking a listed item copies its URL.
    shadowOf(links).clickOnItem(1);
    assertEquals("https://b.example/", clipboard(activity));
  }

  @Test public void menuZoomThemeAndAdBlockArePersistedAndApplied() throws Exception {
    MainActivity activity = launch();
    open(activity, "https://example.com/");
    // Repeated presses leave the zoom at 0.7 and then at 1.6; each value is both sent to the page
    // as CSS zoom and saved as the float "zoom".
    for (int i = 0; i < 5; i++) menu(activity, "Riduci zoom");
    assertEquals("document.documentElement.style.zoom='0.7'", script("style.zoom='"));
    assertEquals(0.7f, prefs(activity).getFloat("zoom", 0), 0f);
    for (int i = 0; i < 10; i++) menu(activity, "Aumenta zoom");
    assertEquals("document.documentElement.style.zoom='1.6'", script("style.zoom='"));
    assertEquals(1.6f, prefs(activity).getFloat("zoom", 0), 0f);

    menu(activity, "Modalità scura");
    assertTrue(prefs(activity).getBoolean("dark_mode", false));
    View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Dark mode paints the content root 0xff121416 and the toolbar text 0xfff0f2f4.
    assertEquals(0xff121416, ((ColorDrawable) root.getBackground()).getColor());
    assertEquals(0xfff0f2f4, ((TextView) view(activity, "Indietro")).getCurrentTextColor());

    // The item's title shows the current state; choosing it turns blocking off, saves false, tells
    // the page through the control script with 0 and shows a toast.
    menu(activity, "Blocco pubblicità attivo");
    assertFalse(prefs(activity).getBoolean("ad_blocking", true));
    assertEquals("window.__streamlineControl&&window.__streamlineControl('ads',0)", script("'ads',"));
    assertEquals("Blocco pubblicità disattivo", ShadowToast.getTextOfLatestToast());
    // A new activity reads the saved settings: menu item 3 now offers the ad state as off, item 6
    // offers the light theme, and the saved zoom is sent to the next page.
    MainActivity next = launch();
    click(next, "⋯");
    Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
    assertEquals("Blocco pubblicità disattivo", items.getItem(3).getTitle().toString());
    assertEquals("Modalità chiara", items.getItem(6).getTitle().toString());
    open(next, "https://example.com/");
    assertTrue(script("style.zoom='").startsWith("document.documentElement.style.zoom='1.6"));
  }

  /**
   * A minimal request for driving the client directly; the method is always GET, redirect always
   * false, and the headers are null.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test public void webClientDropsSchemesAdsAndUntrustedHostSwitches() throws Exception {
    MainActivity activity = launch();
    WebView web = open(activity, "https://site.example/watch");
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An intent: link is stopped even from a subframe.
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", false, true)));
    // Main-frame loads to these ad hosts are stopped even after a user gesture.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://promo.vip/", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://x.adservice.example/", true, true)));
    // The same host loaded as a subframe without a gesture goes through shouldOverrideUrlLoading
    // untouched.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://promo.vip/", false, false)));
    // A main-frame move to another host is stopped without a gesture and allowed with one; staying
    // on the current host needs no gesture.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://site.example/next", true, false)));
    // The decision depends on the current page: from the first of these hosts a move to the second
    // passes without a gesture, while from the last one even a gesture move to another host is
    // stopped.
    web.loadUrl("https://a.fctv33.com/");
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://fctv33go.lol/", true, false)));
    web.loadUrl("https://jack21eo.mpanrc4imind.my/");
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true)));

    // A blocked resource gets an empty response of 0 bytes rather than null, which would let
    // WebView fetch it.
    assertEquals(0, client.shouldInterceptRequest(web, request("https://x.adnxs.com/a.js", false, false))
        .getData().available());
    assertNotNull(client.shouldInterceptRequest(web, request("https://doubleclick.net/", false, false)));
    // "badnxs.com" only shares the letters of "adnxs.com", and it is not blocked, so host matching
    // is not a plain suffix test.
    assertNull(client.shouldInterceptRequest(web, request("https://badnxs.com/a.js", false, false)));

    // With blocking turned off, neither navigation nor resources are stopped.
    menu(activity, "Blocco pubblicità attivo");
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://promo.vip/", true, false)));
    assertNull(client.shouldInterceptRequest(web, request("https://x.adnxs.com/a.js", false, false)));
  }

  @Test public void adGuardStartsWithTheCurrentBlockingState() throws Exception {
    MainActivity activity = launch();
    open(activity, "https://example.com/");
    // The guard script is sent on load and begins by setting the page's ads flag to the current
    // state.
    assertTrue(RecordingWebView.scripts.stream().anyMatch(script -> script.startsWith(
        "document.documentElement.dataset.streamlineAds='on';(function(){if(window.__streamlineGuardInstalled)")));
    menu(activity, "Blocco pubblicità attivo");
    RecordingWebView.scripts.clear();
    open(activity, "https://example.com/");
    int guard = -1, off = -1;
    for (int i = 0; i < RecordingWebView.scripts.size(); i++) {
      String script = RecordingWebView.scripts.get(i);
      // After turning blocking off, the guard is sent with the flag 'off', and the control call
      // with 0 must come after it.
      if (script.startsWith("document.documentElement.dataset.streamlineAds='off';(function(){"
          + "if(window.__streamlineGuardInstalled)")) guard = i;
      if (script.endsWith("__streamlineControl('ads',0)")) off = i;
    }
    // The control call only acts when window.__streamlineControl exists, so if it came before the
    // guard it would do nothing.
    assertTrue(guard >= 0 && off > guard);
  }

  /** Long-presses the page, as the WebView hands it on, and answers the target lookup. */
  static AlertDialog longPress(WebView web, String target) {
    // The long-click listener must consume the press, then the element lookup script is answered
    // with the given target.
    assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    answer("elementFromPoint", target);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void longPressOffersLinkAndImageActions() throws Exception {
    MainActivity activity = launch();
    WebView web = open(activity, "https://example.com/");
    // The hit-test result gives the image URL used when the page lookup finds nothing.
    shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
        WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example/fallback.png"));
    AlertDialog link = longPress(web,
        JSONObject.quote("{\"href\":\"https://film.example/x\",\"image\":\"https://img.example/a.png\"}"));
    // A target with an href offers only link actions, even when it also has an image.
    assertEquals("[Apri link, Copia link, Condividi link, Salva nei preferiti]",
        Arrays.toString(shadowOf(link).getItems()));
    // Saving a link with no title stores the host as title.
    shadowOf(link).clickOnItem(3);
    JSONObject saved = saved(activity).getJSONObject(0);
    assertEquals("film.example", saved.getString("title"));
    shadowOf(link).clickOnItem(2);
    // Sharing starts a chooser whose wrapped intent carries the link as EXTRA_TEXT.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://film.example/x",
        share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

    // An empty href gives the three image actions instead.
    AlertDialog image = longPress(web, JSONObject.quote("{\"href\":\"\",\"image\":\"https://img.example/a.png\"}"));
    assertEquals("[Apri immagine, Copia URL immagine, Condividi immagine]",
        Arrays.toString(shadowOf(image).getItems()));
    shadowOf(image).clickOnItem(1);
    assertEquals("https://img.example/a.png", clipboard(activity));
    // A "null" answer means no element was found, so opening falls back to the hit-test URL.
    shadowOf(longPress(web, "null")).clickOnItem(0);
    assertEquals("https://img.example/fallback.png", web.getUrl());
  }

  @Test public void mediaBarFollowsThePageAndSendsCommands() throws Exception {
    MainActivity activity = launch();
    open(activity, "https://example.com/video");
    // Playing at 30 of 120 seconds shows "0:30 / 2:00" and sets the seek bar to 250, that is
    // 30/120 of a 0–1000 scale.
    answer("'__embedded__'", JSONObject.quote("{\"playing\":true,\"duration\":120,\"time\":30}"));
    View pause = view(activity, "Pausa");
    assertTrue(pause.isShown() && pause.isEnabled());
    assertEquals("0:30 / 2:00", ((TextView) view(activity, "0:30 / 2:00")).getText().toString());
    SeekBar seek = (SeekBar) ((ViewGroup) pause.getParent()).getChildAt(1);
    assertEquals(250, seek.getProgress());
    pause.performClick();
    // Each command is sent as one broadcast script with the action written into its comparison.
    assertTrue(script("broadcast(document)").contains("if(\"pause\"==='pause')"));
    // A "false" result means no player took the command, which gives a toast.
    answer("broadcast(document)", "false");
    assertEquals("Il player incorporato non espone questi controlli", ShadowToast.getTextOfLatestToast());
    click(activity, "Velocità di riproduzione");
    AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
    // Speeds are listed with a decimal comma; item 4 is 1,5×, which the button shows as "1.5×" and
    // the page gets as playbackRate=1.5.
    assertEquals("[0,5×, 0,75×, 1×, 1,25×, 1,5×, 1,75×, 2×]", Arrays.toString(shadowOf(speeds).getItems()));
    shadowOf(speeds).clickOnItem(4);
    assertEquals("1.5×", ((TextView) view(activity, "Velocità di riproduzione")).getText().toString());
    assertTrue(script("broadcast(document)").contains("m.forEach(x=>x.playbackRate=1.5)"));
    // The bar is laid out so its track, between equal paddings, is 100 pixels wide; lifting a
    // touch 25 pixels in is 25%, and 0.25 × 120 seconds seeks to 30.0.
    seek.layout(0, 0, 2 * seek.getPaddingLeft() + 100, 40);
    seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seek.getPaddingLeft() + 25, 5, 0));
    assertTrue(script("broadcast(document)").contains("c.currentTime=30.0;"));
    // "Schermo intero" without the ⛶ sign is the media bar's expand button, not the page
    // fullscreen button; a "false" reply means no player was found.
    click(activity, "Schermo intero");
    answer("__streamlineExpandedPlayerStyle=target", "false");
    assertEquals("Non trovo il player da ingrandire", ShadowToast.getTextOfLatestToast());

    // An "__embedded__" answer keeps the bar shown but disables its controls.
    answer("'__embedded__'", JSONObject.quote("__embedded__"));
    assertTrue(pause.isShown());
    assertFalse(pause.isEnabled());
    // An empty answer on the same page leaves the bar shown; after a new page with a direct media
    // state, an empty answer hides it.
    answer("'__embedded__'", JSONObject.quote(""));
    assertTrue(pause.isShown());
    open(activity, "https://example.com/text");
    answer("'__embedded__'", JSONObject.quote("{\"playing\":true,\"duration\":9,\"time\":1}"));
    assertTrue(pause.isShown());
    answer("'__embedded__'", JSONObject.quote(""));
    assertFalse(pause.isShown());
  }

  @Test public void backKeyLeavesCustomViewPlayerAndPageFullscreenInOrder() throws Exception {
    MainActivity activity = launch();
    WebView web = open(activity, "https://example.com/video");
    answer("'__embedded__'", JSONObject.quote("{\"playing\":false,\"duration\":60,\"time\":0}"));
    shadowOf(web).setCanGoBack(true);
    View toolbar = (View) view(activity, "Apri i preferiti salvati").getParent().getParent();
    // Page fullscreen hides the toolbar and the fullscreen button itself.
    click(activity, "⛶  Schermo intero");
    assertFalse(toolbar.isShown());
    assertFalse(view(activity, "⛶  Schermo intero").isShown());
    click(activity, "Schermo intero");
    // A "true" reply means the player was expanded, which hides the play control.
    answer("__streamlineExpandedPlayerStyle=target", "true");
    assertFalse(view(activity, "Riproduci").isShown());
    View video = new View(activity);
    boolean[] hidden = {false};
    shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertTrue(video.isShown());

    // Back steps out one layer at a time: the custom view first, through its callback, then the
    // expanded player, so the play control returns, then page fullscreen, so the toolbar returns.
    back(activity);
    assertTrue(hidden[0]);
    assertFalse(toolbar.isShown());
    back(activity);
    assertTrue(view(activity, "Riproduci").isShown());
    back(activity);
    assertTrue(toolbar.isShown());
    assertTrue(view(activity, "⛶  Schermo intero").isShown());
    // goBack is reached only on the fourth press, once every layer is closed, and the activity
    // stays open.
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    back(activity);
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test public void pageFullscreenHidesTheBarsAndBackRestoresThem() throws Exception {
    MainActivity activity = launch();
    View toolbar = (View) view(activity, "Guru Streamline").getParent();
    View addressRow = (View) view(activity, "Indietro").getParent();
    View bottomBar = (View) view(activity, "⛶  Schermo intero").getParent();
    click(activity, "⛶  Schermo intero");
    // Page fullscreen hides the toolbar, the address row and the bottom bar, and one back press
    // shows all three without leaving.
    assertEquals(View.GONE, toolbar.getVisibility());
    assertEquals(View.GONE, addressRow.getVisibility());
    assertEquals(View.GONE, bottomBar.getVisibility());
    back(activity);
    assertEquals(View.VISIBLE, toolbar.getVisibility());
    assertEquals(View.VISIBLE, addressRow.getVisibility());
    assertEquals(View.VISIBLE, bottomBar.getVisibility());
    assertFalse(activity.isFinishing());
  }

  @Test public void customViewShowsWithExitAndRefusesASecondOne() throws Exception {
    MainActivity activity = launch();
    WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
    View video = new View(activity);
    int[] hidden = {0, 0};
    // Showing a custom view hides the app's header.
    chrome.onShowCustomView(video, () -> hidden[0]++);
    assertTrue(video.isShown());
    assertFalse(view(activity, "Guru Streamline").isShown());
    // A second custom view while one is up is refused by calling its own hide callback at once,
    // and the first stays shown.
    chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
    assertEquals(1, hidden[1]);
    assertEquals(0, hidden[0]);
    // The exit button calls the first view's callback once and brings the header back.
    click(activity, "Esci dallo schermo intero");
    assertEquals(1, hidden[0]);
    assertFalse(video.isShown());
    assertTrue(view(activity, "Guru Streamline").isShown());
  }
}
