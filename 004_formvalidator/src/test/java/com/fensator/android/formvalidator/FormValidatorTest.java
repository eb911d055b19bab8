/*
 * Drives FormValidator with EditText fields built by field: addRule attaches rules, validate runs
 * them and collects ViewFormError entries in the order the rules were added, and hasErrors and
 * getErrors read the result. Further tests cover priorities, the bounds of each rule, message
 * forms, errors replaced from outside, clearing shown errors on edit, and views that are refused.
 */
package com.fensator.android.formvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.fensator.android.formvalidator.errors.FormError;
import com.fensator.android.formvalidator.errors.FormErrors;
import com.fensator.android.formvalidator.errors.RestFormError;
import com.fensator.android.formvalidator.errors.ViewFormError;
import com.fensator.android.formvalidator.errors.ViewFormErrorException;
import com.fensator.android.formvalidator.rules.EqualsRule;
import com.fensator.android.formvalidator.rules.MaxLengthRule;
import com.fensator.android.formvalidator.rules.MinLengthRule;
import com.fensator.android.formvalidator.rules.NotEqualsRule;
import com.fensator.android.formvalidator.rules.PhoneRule;
import com.fensator.android.formvalidator.rules.PostcodeRule;
import com.fensator.android.formvalidator.rules.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    private final FormValidator validator = new FormValidator();

    /**
     * Each view gets a generated id, which becomes the error code, and a tag, which FormValidator
     * requires.
     */
    private static EditText field(String tag, String text) {
        EditText view = new EditText(RuntimeEnvironment.getApplication());
        view.setId(View.generateViewId());
        view.setTag(tag);
        view.setText(text);
        return view;
    }

    /**
     * Runs one rule directly on a fresh view; a ViewFormErrorException means the text failed.
     */
    private static boolean passes(Rule<?> rule, String text) {
        try {
            rule.validate(field("f", text));
            return true;
        } catch (ViewFormErrorException e) {
            return false;
        }
    }

    @Test
    public void validateReportsFailingFieldsUntilTheyAreFixed() {
        EditText name = field("name", "Al");
        EditText phone = field("phone", "123");
        EditText city = field("city", "Lodz");
        validator.addRule(name, new MinLengthRule(3));
        validator.addRule(phone, new PhoneRule());
        validator.addRule(city, new MaxLengthRule(10));

        // Al is shorter than 3 and 123 is not a valid phone, while Lodz fits within 10, so two
        // errors come out in the order the rules were added.
        validator.validate();

        assertTrue(validator.hasErrors());
        assertTrue(validator.hasErrors(name));
        assertTrue(validator.hasErrors(phone));
        assertFalse(validator.hasErrors(city));
        FormErrors errors = validator.getErrors();
        assertEquals(2, errors.size());
        ViewFormError first = (ViewFormError) errors.get(0);
        assertEquals(name.getId(), first.getCode());
        assertEquals("name", first.getFieldTag());

        name.setText("Alan");
        phone.setText("+48123456789");
        validator.validate();
        assertFalse(validator.hasErrors());
    }

    @Test
    public void failedRuleStopsRulesOfHigherPriority() {
        EditText view = field("code", "");
        validator.addRule(view, new MinLengthRule(1).setMessage("a"), new PostcodeRule().setMessage("b"),
                new EqualsRule("x").setPriority(1).setMessage("c"));

        // With empty text both rules without a priority fail and both are reported, but that
        // failure stops the EqualsRule of priority 1 from running, so c never appears.
        validator.validate();
        assertEquals(2, validator.getErrors().size());
        for (FormError error : validator.getErrors()) {
            assertFalse("c".equals(error.getMessage()));
        }

        view.setText("12-345");
        // Now both lower rules pass. validate(0) stops short of priority 1, while PRIORITY_ALL
        // also runs the EqualsRule, which fails because the text is not x.
        validator.validate(0);
        assertFalse(validator.hasErrors());
        validator.validate(FormValidator.PRIORITY_ALL);
        assertEquals("c", validator.getErrors().get(0).getMessage());
    }

    @Test
    public void rulesCheckTheirBounds() {
        // Both length bounds are inclusive: 3 characters pass a minimum of 3 and a maximum of 3.
        assertTrue(passes(new MinLengthRule(3), "abc"));
        assertFalse(passes(new MinLengthRule(3), "ab"));
        assertTrue(passes(new MaxLengthRule(3), "abc"));
        assertFalse(passes(new MaxLengthRule(3), "abcd"));

        EditText other = field("other", "secret");
        assertTrue(passes(new EqualsRule(other), "secret"));
        // The comparison is case-sensitive, and the number 42 is compared as the text 42;
        // NotEqualsRule inverts each result.
        assertFalse(passes(new EqualsRule(other), "Secret"));
        assertTrue(passes(new EqualsRule(42), "42"));
        assertFalse(passes(new NotEqualsRule(other), "secret"));
        assertTrue(passes(new NotEqualsRule(other), "other"));
        assertFalse(passes(new NotEqualsRule(42), "42"));

        assertTrue(passes(new PhoneRule(), "+123456789"));
        assertFalse(passes(new PhoneRule(), "123 456 789"));
        assertFalse(passes(new PhoneRule(), ""));
        // Passing true to PhoneRule or PostcodeRule lets blank text pass, including spaces for
        // PostcodeRule, but text that is present must still match.
        assertTrue(passes(new PhoneRule(true), ""));
        assertFalse(passes(new PhoneRule(true), "12"));
        assertTrue(passes(new PostcodeRule(), "12-345"));
        assertFalse(passes(new PostcodeRule(), "12345"));
        assertTrue(passes(new PostcodeRule(true), " "));
    }

    @Test
    public void messagesReachTheError() {
        EditText a = field("a", "");
        EditText b = field("b", "");
        EditText c = field("c", "");
        validator.addRule(a, new MinLengthRule(1).setMessage("required"));
        // The format arguments are applied to the message, giving at least 2, and a string
        // resource id is resolved to its text.
        validator.addRule(b, new MinLengthRule(2).setMessage("at least %d", 2));
        validator.addRule(c, new MinLengthRule(1).setMessage(android.R.string.ok));

        validator.validate();

        FormErrors errors = validator.getErrors();
        assertEquals("required", errors.get(0).getMessage());
        assertEquals("at least 2", errors.get(1).getMessage());
        assertEquals("OK", errors.get(2).getMessage());
    }

    @Test
    public void setErrorsReplacesErrorsAndFindsThemByTag() {
        EditText email = field("email", "");
        validator.addRule(email, new MinLengthRule(1));
        validator.validate();
        FormErrors errors = validator.getErrors();

        FormErrors rest = new FormErrors();
        rest.add(new RestFormError("invalid", 7, "login", "taken"));
        // setErrors changes the list that getErrors already returned rather than giving a new one,
        // so the earlier reference now holds only the rest error.
        validator.setErrors(rest);

        assertEquals(1, errors.size());
        assertFalse(validator.hasErrors(email));
        // hasErrors matches by tag, so an unregistered view tagged login finds the rest error,
        // while email's own error is gone.
        assertTrue(validator.hasErrors(field("login", "")));
        assertEquals("invalid", ((RestFormError) errors.get(0)).getStatus());
    }

    @Test
    public void editingClearsShownErrorsWithOneWatcher() {
        TextInputLayout layout = new TextInputLayout(RuntimeEnvironment.getApplication());
        EditText view = field("name", "");
        layout.addView(view);
        validator.addRule(view, new MinLengthRule(1));
        validator.addRule(view, new MaxLengthRule(5));
        // Two rules on one view still add just one TextWatcher.
        assertEquals(1, Shadows.shadowOf(view).getWatchers().size());

        view.setError("wrong");
        layout.setErrorEnabled(true);
        layout.setError("wrong");
        // Typing clears the error on the EditText and on its enclosing TextInputLayout, which also
        // has its error display turned off.
        view.setText("x");

        assertNull(view.getError());
        assertNull(layout.getError());
        assertFalse(layout.isErrorEnabled());
    }

    @Test
    public void untaggedViewAndNonTextViewAreRefused() {
        EditText untagged = field(null, "");
        try {
            // A view without a tag is refused as soon as a rule is added.
            validator.addRule(untagged, new MinLengthRule(1));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        View plain = new View(RuntimeEnvironment.getApplication());
        plain.setTag("plain");
        validator.addRule(plain, new MinLengthRule(1));
        try {
            // A tagged plain View is accepted by addRule, but validating it reaches TextRule's
            // check for a TextView, which throws.
            validator.validate();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
