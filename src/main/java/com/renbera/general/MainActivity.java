/*
 * Inflates fragment_interactive_content with no parent, builds the generated binding on that view
 * with no binding component, and makes the binding's root the activity's content view.
 */
package com.renbera.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renbera.general.databinding.FragmentInteractiveContentBindingImpl;

/** The launcher: shows the interactive-content layout through its binding. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.fragment_interactive_content, null);
        setContentView(new FragmentInteractiveContentBindingImpl(null, root).getRoot());
    }
}
