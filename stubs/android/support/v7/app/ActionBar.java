// Stands in for the Android support library (appcompat-v7): ActionBar, with the renamed members
// the app calls. Each hands on to one call of the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    /** show() */
    public void a()
    {
        actionBar.show();
    }

    /** getDisplayOptions() */
    public int b()
    {
        return actionBar.getDisplayOptions();
    }

    /** setDisplayHomeAsUpEnabled(boolean): the Up arrow. */
    public void a(boolean showHomeAsUp)
    {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled(boolean) */
    public void b(boolean enabled)
    {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowCustomEnabled(boolean) */
    public void c(boolean showCustom)
    {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /** setTitle(int) */
    public void a(int resId)
    {
        actionBar.setTitle(resId);
    }
}
