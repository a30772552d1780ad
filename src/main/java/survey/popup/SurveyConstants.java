/*
 * Declares an empty final class with no fields or methods.
 */
package survey.popup;

public final class SurveyConstants {
}
