package base;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

/**
 * Base of the app's activities: a ComponentActivity that keeps its back-press dispatcher at hand.
 */
public class BaseActivity extends ComponentActivity {
    public final OnBackPressedDispatcher backPressedDispatcher = getOnBackPressedDispatcher();
}
