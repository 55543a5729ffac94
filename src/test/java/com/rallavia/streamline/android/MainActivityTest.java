package com.rallavia.streamline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the activity that the packed manifest's launcher intent names, as Android does. */
  static MainActivity launch() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    return (MainActivity) Robolectric.buildActivity(type.asSubclass(MainActivity.class), intent)
        .setup().get();
  }

  static ArrayList<View> find(View root, String text) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found;
  }

  @Test public void launcherStartsToolbarAndWelcomePanel() throws Exception {
    MainActivity activity = launch();
    View root = activity.getWindow().getDecorView();
    assertEquals(View.VISIBLE, find(root, "Guarda i tuoi streaming").get(0).getVisibility());
    ViewGroup toolbar = (ViewGroup) find(root, "Guru Streamline").get(0).getParent();
    assertNotNull(((ImageView) toolbar.getChildAt(0)).getDrawable());
  }
}
