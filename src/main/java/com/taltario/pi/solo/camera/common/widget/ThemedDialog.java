/*
 * Supplies a MaterialDialog builder preloaded with the app's dialog colours, plus aliases so
 * callers can use either the library's names or setX-style names. The overrides only narrow the
 * return type to this Builder, which keeps aliases such as setMessage reachable after a library
 * call in the same chain. Every alias routes to one library builder call and returns the same
 * builder instance. Nothing here builds or shows the dialog; that is left to the inherited build
 * and show.
 */
package com.taltario.pi.solo.camera.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ArrayRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;

public class ThemedDialog extends MaterialDialog {

    protected ThemedDialog() {
        super(null);
    }

    /**
     * The colours are applied in the constructor, so any colour call a caller makes later on the
     * same builder replaces them.
     */
    public static class Builder extends MaterialDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);

            // Button, title and content colours are resolved to colour values here with
            // ContextCompat, while the widget colour is passed as a resource id for the library to
            // resolve; all three button kinds share the confirm colour.
            backgroundColor(ContextCompat.getColor(context, R.color.white))
                     .negativeColor(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .positiveColor(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .neutralColor(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .titleColor(ContextCompat.getColor(context, R.color.dialogText))
                     .contentColor(ContextCompat.getColor(context, R.color.dialogText))
                     .widgetColorRes(R.color.dialogConfirmButtonColor);
        }

        // The callers name the builder calls in their own ways; each hands on to the
        // MaterialDialog.Builder call that does the job and returns this builder.

        @Override
        public Builder title(@StringRes int titleRes) {
            super.title(titleRes);
            return this;
        }

        @Override
        public Builder items(@NonNull CharSequence... items) {
            super.items(items);
            return this;
        }

        @Override
        public Builder customView(@LayoutRes int layoutRes, boolean wrapInScrollView) {
            super.customView(layoutRes, wrapInScrollView);
            return this;
        }

        @Override
        public Builder cancelable(boolean cancelable) {
            super.cancelable(cancelable);
            return this;
        }

        @Override
        public Builder positiveText(@StringRes int positiveRes) {
            super.positiveText(positiveRes);
            return this;
        }

        @Override
        public Builder negativeText(@StringRes int negativeRes) {
            super.negativeText(negativeRes);
            return this;
        }

        @Override
        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill,
                             @NonNull InputCallback callback) {
            super.input(hint, prefill, callback);
            return this;
        }

        @Override
        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            super.onPositive(callback);
            return this;
        }

        /**
         * Goes through the overriding title, so both spellings end in the same library call.
         */
        public Builder setTitle(@StringRes int titleRes) {
            return title(titleRes);
        }

        public Builder setMessage(@StringRes int contentRes) {
            content(contentRes);
            return this;
        }

        public Builder setMessage(@NonNull CharSequence message) {
            content(message);
            return this;
        }

        /**
         * message goes through setMessage(int) to content(int); the CharSequence overload sets
         * literal text instead of a string resource.
         */
        public Builder message(@StringRes int contentRes) {
            return setMessage(contentRes);
        }

        public Builder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        public Builder setCustomView(@NonNull View view, boolean wrapInScrollView) {
            customView(view, wrapInScrollView);
            return this;
        }

        public Builder setInputType(int type) {
            inputType(type);
            return this;
        }

        /**
         * Takes effect together with input, which adds the text field these length limits apply
         * to.
         */
        public Builder setInputLength(int minLength, int maxLength) {
            inputRange(minLength, maxLength);
            return this;
        }

        public Builder setPositiveText(@StringRes int textRes) {
            return positiveText(textRes);
        }

        /**
         * Two-step alias: setPositiveButton calls setPositiveText, which calls the overriding
         * positiveText.
         */
        public Builder setPositiveButton(@StringRes int textRes) {
            return setPositiveText(textRes);
        }

        public Builder setNegativeText(@StringRes int textRes) {
            return negativeText(textRes);
        }

        public Builder setNegativeButton(@StringRes int textRes) {
            return setNegativeText(textRes);
        }

        public Builder setNeutralButton(@StringRes int textRes) {
            neutralText(textRes);
            return this;
        }

        public Builder setPositiveCallback(@NonNull SingleButtonCallback callback) {
            return onPositive(callback);
        }

        public Builder setNegativeCallback(@NonNull SingleButtonCallback callback) {
            onNegative(callback);
            return this;
        }

        /**
         * The int argument selects the library's array-resource overload of items rather than the
         * CharSequence varargs override above, so the entries come from the array resource.
         */
        public Builder itemsRes(@ArrayRes int itemsRes) {
            items(itemsRes);
            return this;
        }

        /**
         * Lets the single-choice callback run on every tap, not only on the positive button, so
         * the callers can enable that button as soon as the selection changes.
         */
        public Builder prepare() {
            alwaysCallSingleChoiceCallback();
            return this;
        }

        public Builder onShow(@NonNull DialogInterface.OnShowListener listener) {
            showListener(listener);
            return this;
        }

        /**
         * Pair with prepare when the callback should fire on each tap rather than only on the
         * positive button.
         */
        public Builder singleChoice(int selectedIndex, @NonNull ListCallbackSingleChoice callback) {
            itemsCallbackSingleChoice(selectedIndex, callback);
            return this;
        }
    }
}
