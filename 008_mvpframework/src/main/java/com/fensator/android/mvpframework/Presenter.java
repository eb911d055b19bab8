/*
 * Declares the lifecycle callbacks a presenter implements, binding and unbinding a LayerView of
 * type V and saving state into a PresenterBundle.
 */
package com.fensator.android.mvpframework;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fensator.android.core.layers.LayerView;

public interface Presenter<V extends LayerView> {

    void onCreate(@Nullable PresenterBundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();

    void onBindView(V view);

    void onUnbindView();

    void onSaveInstanceState(@NonNull PresenterBundle outState);

}
