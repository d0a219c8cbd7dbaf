package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.a_2;
import androidx.activity.result.b_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;

import java.util.ArrayList;
import java.util.List;

import app.state.SavedStateViewModel;

/**
 * Stand-in for androidx.activity.ComponentActivity: a lifecycle that the saved state restore
 * checks, and activity results handed to callbacks.
 */
public class ComponentActivity extends Activity implements androidx.savedstate.c_2 {

    /** Lifecycle; INITIALIZED until onCreate has run. */
    public h_2 d = new h_2();

    /** Registered callbacks; a callback's index is its request code. */
    private final List<b_2<a_2>> callbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before the lifecycle leaves INITIALIZED, which b_2 checks.
        new androidx.savedstate.b_2(this).a(savedInstanceState);
        super.onCreate(savedInstanceState);
        d.b = d_2.c_2.CREATED;
    }

    /**
     * Registers a callback for the result of an activity started through the returned launcher.
     * Touches no Context, so it may run from field initialisers and constructors. Request codes
     * follow registration order, so a re-created activity gets the same ones.
     *
     * @param contract Start-for-result: the launched Intent is used as given.
     * @param callback Receives the result from onActivityResult, before onResume.
     */
    public final ActivityResultLauncher<Intent> registerForActivityResult(
            SavedStateViewModel contract, b_2<a_2> callback) {
        final int requestCode = callbacks.size();
        callbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < callbacks.size()) {
            callbacks.get(requestCode).a(new a_2(resultCode, data));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
