package com.fensator.android.formvalidator;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.fensator.android.formvalidator.errors.FormErrors;
import com.fensator.android.formvalidator.errors.ViewFormErrorException;
import com.fensator.android.formvalidator.rules.Rule;
import com.fensator.android.formvalidator.utils.ErrorTextWatcher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the rules for each view and collects the errors from the latest validation run.
 */
public class FormValidator {

    public static final int PRIORITY_ALL = Integer.MAX_VALUE;

    /**
     * Insertion order is kept, so views are validated, and their errors added, in the order they
     * were first registered.
     */
    protected final Map<View, Set<Rule>> validators = new LinkedHashMap<>();
    protected final FormErrors errors = new FormErrors();

    public void addRule(@NonNull View forView, @NonNull Rule rule) {
        addRule(forView, rule, new Rule[0]);
    }


    public void addRule(@NonNull View forView, @NonNull Rule rule, Rule... otherRules) {
        Set<Rule> rules = getRuleList(forView);

        // The tag is what hasErrors(View) uses to look up errors.
        if (forView.getTag() == null) {// widok musi mieć tag
            throw new IllegalArgumentException("View must have tag");
        }
        rules.add(rule);
        Collections.addAll(rules, otherRules);

        // Runs on every addRule; initTextWatcher swaps the watcher instead of adding a second one.
        init(forView);

    }

    protected void init(@NonNull View view) {

        if (view instanceof TextView) {
            initTextWatcher((TextView) view);
        }

    }

    @NonNull
    protected Set<Rule> getRuleList(@NonNull View view) {
        Set<Rule> rules;
        if (this.validators.containsKey(view)) {// pobierz jeśli istnieje
            rules = this.validators.get(view);
        } else {// lub stwórz nową
            // Sorted by ascending priority, which validateView relies on to stop early.
            rules = new TreeSet<>(new Rule.PriorityComparator());
            this.validators.put(view, rules);
        }
        return rules;
    }

    public void validate() {
        // PRIORITY_ALL is the highest priority, so every rule runs.
        validate(PRIORITY_ALL);
    }

    public boolean hasErrors() {
        return this.errors.hasErrors();
    }

    public boolean hasErrors(View view) {
        // The tag must be a String, or this cast throws ClassCastException.
        return this.errors.hasErrors((String) view.getTag());
    }

    public FormErrors getErrors() {
        return this.errors;
    }

    public void validate(int priority) {
        // Errors from the previous run are dropped first, so fields that are now valid stop
        // reporting.
        this.errors.clear();
        validateAllViews(priority);
    }

    /**
     * Zweryfikuj wszyskich obserwowanych widoków z regułami walidacyjnymi
     *
     * @param priority maksymalny priorytet pod który wykonać test
     */
    protected void validateAllViews(int priority) {
        for (View view : this.validators.keySet()) {
            validateView(view, priority);
        }
    }

    /**
     * Zweryfikuj pojedyńczy widok z jego regułami
     *
     * @param view     widok do sprawdzenia
     * @param priority maksymalny priorytet pod który wykonać test
     */
    protected void validateView(@NonNull View view, int priority) {
        Set<Rule> rules = this.validators.get(view);
        // Integer.MIN_VALUE means no rule has failed yet.
        int errorPriority = Integer.MIN_VALUE;
        for (Rule r : rules) {
            // After a failure, only rules with that same priority still run. Example: with
            // priorities 0, 0, 1, if the first 0 fails, the second 0 still runs and the 1 is
            // skipped.
            if (r.getPriority() > priority || (errorPriority != Integer.MIN_VALUE && errorPriority != r.getPriority())) { // jeśli przekroczyliśmy maksymalny priorytet lub priorytet reguły z błędem to przerwij
                break;
            }

            try {
                r.validate(view);
            } catch (ViewFormErrorException e) {// jeśli rzucono wyątekiem to dodaj błąd do listy
                this.errors.add(e.getFormError());
                errorPriority = r.getPriority();
            }
        }
    }

    public void setErrors(@NonNull FormErrors errors) {
        // The contents are replaced in place, so references obtained from getErrors stay current.
        this.errors.clear();
        this.errors.addAll(errors);
    }

    protected void initTextWatcher(@NonNull TextView textView) {
        ErrorTextWatcher watcher = new ErrorTextWatcher(textView);
        // Removal matches by equals, which compares the text view, so a repeated addRule leaves a
        // single watcher.
        textView.removeTextChangedListener(watcher);
        textView.addTextChangedListener(watcher);
    }
}
