/*
 * Gives the app's screens a shared onCreate sequence and Up navigation, and leaves the layout,
 * toolbar choice and parent list to subclasses. onCreate calls the subclass's setContentView
 * before it looks up R.id.toolbar, so the toolbar has to be in that layout. isParentReachable
 * decides both whether the Up arrow is shown and whether a home tap navigates up. ThemeHelper
 * holds the static theme lookups and an instance check that compares the manifest parent with
 * getParentClassNamesArray. The other hooks do nothing by default, and subclasses may override
 * them.
 */
package cloud.torviria.tunaijitahfid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate sets the subclass's layout, makes the layout's toolbar the
 * action bar and shows the Up arrow when the parent screen is reachable. Once the subclass has
 * built its views, onToolbarSwatchReady is called with -1 for both colours: no palette is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Navigation and theme lookups shared by the screens.
   */
  public static class ThemeHelper {

    public ThemeHelper() {
    }

    /**
     * The parent screen is reachable when the manifest names one and it is one of the screen's
     * parent classes. Only the "material" style is used.
     */
    public boolean isParentReachable(Activity activity, String style) {
      Intent parent = activity.getParentActivityIntent();
      // Each test guards the next: a missing parent intent or component gives false at once, and
      // the cast runs only on an AndromoActivity. Example: a manifest parent named ...MainActivity
      // is reachable only when that full class name is in the subclass's array.
      return parent != null && parent.getComponent() != null && activity instanceof AndromoActivity
          && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
              .contains(parent.getComponent().getClassName());
    }

    /** The resource id a theme attribute points at, or 0 when it does not resolve. */
    public static int resolveThemeAttr(Context context, int attr) {
      TypedValue value = new TypedValue();
      // With resolveRefs true, references are followed, so resourceId holds the final resource; a
      // failed lookup gives 0 instead of throwing.
      return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a style, or 0 when the style gives none. */
    public static int resolveTextColor(Context context, int styleResId) {
      TypedArray array = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
      // Index 0 is textColorPrimary, the only attribute requested; the second argument, 0, is what
      // comes back when the style leaves it unset.
      int color = array.getColor(0, 0);
      // The array is recycled only after the colour has been copied out, because it is not read
      // again.
      array.recycle();
      return color;
    }

    /** The colour itself, or opaque white (no tint) when none was resolved. */
    public static int resolveColor(int color) {
      return color != 0 ? color : Color.WHITE;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The subclass layout has to be set before the toolbar lookup below, or findViewById finds
    // nothing.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without R.id.toolbar keeps the theme's own action bar.
      if (toolbar != null) setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getActionBar();
    // The Up arrow follows isParentReachable, the same test onOptionsItemSelected applies, so the
    // arrow is shown only when tapping it navigates.
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // A home tap is handled here only when the parent is reachable; otherwise it goes to the
    // superclass like any other item.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      return onNavigateUp();
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setToolbarTitle(int resId) {
    ActionBar actionBar = getActionBar();
    if (actionBar != null) actionBar.setTitle(resId);
    // Sets both the action bar title and the activity title so the two stay the same.
    setTitle(resId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
    return true;
  }

  /** Called when ads may be loaded later; subclasses reload their banner. */
  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int color, int textColor) {
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Sets the subclass's layout. */
  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();
}
