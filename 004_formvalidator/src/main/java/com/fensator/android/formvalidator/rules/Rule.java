/*
 * Base for validation rules: a rule checks a view and reports failure by throwing
 * ViewFormErrorException. Setters return the concrete subclass type so calls chain.
 * PriorityComparator orders rules by priority, and FormValidator keeps each view's rules sorted
 * that way, skipping higher priorities once one fails. Message resources need a Context, found
 * lazily or given through setContext.
 */
package com.fensator.android.formvalidator.rules;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import com.fensator.android.formvalidator.errors.ViewFormErrorException;

import java.lang.reflect.Method;
import java.util.Comparator;

public abstract class Rule<T extends Rule<T>> {

    @NonNull
    protected String message = "Field contains errors";
    private int priority;

    /**
     * The type check runs first, so checkView only sees views that passed checkInstance.
     */
    public final void validate(View view) throws ViewFormErrorException {
        checkInstance(view);
        checkView(view);
    }

    protected abstract void checkView(View view) throws ViewFormErrorException;

    protected abstract void checkInstance(View view) throws IllegalArgumentException;

    @NonNull
    public T setMessage(@NonNull String message) {
        this.message = message;
        return (T) this;
    }

    @NonNull
    public T setMessage(@NonNull String message, Object... params) {
        // Format specifiers are filled in once here, so ("Min %d chars", 3) stores "Min 3 chars".
        this.message = String.format(message, params);
        return (T) this;
    }

    @NonNull
    public T setMessage(@StringRes int messageResource) {
        this.message = getContext().getResources().getString(messageResource);
        return (T) this;
    }

    @NonNull
    public T setMessage(@StringRes int messageResource, Object... params) {
        this.message = getContext().getResources().getString(messageResource, params);
        return (T) this;
    }

    @NonNull
    public T setPriority(int priority) {
        this.priority = priority;
        return (T) this;
    }

    public int getPriority() {
        return this.priority;
    }

    @Nullable
    private static Context context;

    @NonNull
    private static Context getContext() {
        // Falls back to the current Application, fetched by reflection from ActivityThread; any
        // failure becomes an IllegalArgumentException asking for setContext.
        if (context == null) {
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                context = (Application) method.invoke(null, (Object[]) null);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot find Application context. Please call Rule.setConext(Context) before");
            }
        }
        return context;
    }

    public static void setContext(@NonNull Context applicationContext) {
        Rule.context = applicationContext;
    }


    /**
     * Orders ascending by priority, breaking ties by hashCode so rules of equal priority are not
     * merged by a TreeSet unless their hash codes match.
     */
    public static class PriorityComparator implements Comparator<Rule> {
        @Override
        public int compare(Rule o1, Rule o2) {
            if (o1.priority != o2.priority) {
                return compareInt(o1.priority, o2.priority);
            } else
                return compareInt(o1.hashCode(), o2.hashCode());
        }

        /**
         * Returns only the sign, without subtracting, so (3, 5) gives -1.
         */
        public static int compareInt(int a, int b) {
            return a < b ? -1 : a == b ? 0 : 1;
        }
    }
}
