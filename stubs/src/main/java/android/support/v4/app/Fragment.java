package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment (support-v4 is served only as an AAR): the
 * platform Fragment, whose requestPermissions goes to its host activity.
 */
public class Fragment extends android.app.Fragment {
}
