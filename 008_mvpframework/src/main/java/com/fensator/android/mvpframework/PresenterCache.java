/*
 * Stores and retrieves presenters by long id, which generateId supplies.
 */
package com.fensator.android.mvpframework;

public interface PresenterCache {

    <P extends Presenter> P getPresenter(long id);

    void setPresenter(long id, Presenter presenter);

    long generateId();
}
