/*
 * Base activity that meets ContextOperator using itself as the context; startActivityForResult
 * comes from the inherited Activity method.
 */
package com.fensator.android.core.view;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.fensator.android.core.view.interfaces.ContextOperator;

public abstract class ToolsActivity extends AppCompatActivity implements ContextOperator {

    @Override
    public ViewGroup getRootView() {
        // android.R.id.content is the frame holding the setContentView layout, not the whole
        // window decor.
        return findViewById(android.R.id.content);
    }

    @Override
    public Context getContext() {
        return this;
    }

}
