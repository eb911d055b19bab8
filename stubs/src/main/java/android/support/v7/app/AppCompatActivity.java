package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is served only as an AAR and
 * needs its own resources linked into an app). A plain Activity: ToolsActivity uses only
 * Activity's own members.
 */
public class AppCompatActivity extends Activity {
}
