package com.fensator.android.mvpframework;

/**
 * Saved state of a presenter, handed to onCreate and onSaveInstanceState.
 */
public class PresenterBundle {
}
