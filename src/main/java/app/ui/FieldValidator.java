/*
 * Implementers supply only the message and the two setters. Every default check comes down to
 * whether getFieldErrorMessage is null or empty, so unless overridden, hasError and its aliases
 * are the inverse of isValid.
 */
package app.ui;

import com.gardafen.members.sdk.views.FormErrorModel;

/**
 * A field view that checks its value and shows its own error state. The screen's validator asks each
 * such view whether it is valid, and marks the invalid ones with their message.
 */
public interface FieldValidator {
	/** The message that tells what is wrong with the value (null or empty when nothing is). */
	String getFieldErrorMessage();

	FormErrorModel getFormErrorModel();

	void setErrorMessage(String message);

	void setErrorStatus(boolean hasError);

	default boolean isValid() {
		return validate();
	}

	/**
	 * validate is the base check: isValid calls it, and hasValidValue and all the hasError names
	 * go through isValid, so overriding validate changes every one of them.
	 */
	default boolean validate() {
		String message = getFieldErrorMessage();
		return message == null || message.isEmpty();
	}

	default boolean hasValidValue() {
		return isValid();
	}

	/** Whether the view is marked in error; by default a view that is not valid is. */
	default boolean hasError() {
		return !isValid();
	}

	default boolean hasErrors() {
		return hasError();
	}

	default boolean hasFormError() {
		return hasError();
	}

	default boolean hasErrorStatus() {
		return hasError();
	}

	default boolean isErrorStatus() {
		return hasError();
	}

	/**
	 * Does nothing by default, so only views that hold something to release need to override it.
	 */
	default void onDetached() {
	}
}
