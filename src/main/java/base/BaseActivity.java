/*
 * Common base for the app's activities: a ComponentActivity subclass that keeps its back-press
 * dispatcher in a final field and passes results straight to super.
 */
package base;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

/**
 * Base of the app's activities: a ComponentActivity that keeps its back-press dispatcher at hand.
 */
public class BaseActivity extends ComponentActivity {
    public final OnBackPressedDispatcher backPressedDispatcher = getOnBackPressedDispatcher();

    /** Public, so that the dialog listeners in ui.listener can report a result to any screen. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super keeps ComponentActivity's own dispatch of results to its registered
        // launchers working.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
