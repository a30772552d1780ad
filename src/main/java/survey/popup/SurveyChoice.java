/*
 * Wraps a single integer index, exposed read-only through getIndex.
 */
package survey.popup;

public final class SurveyChoice {
    public final int index;

    public SurveyChoice(final int index) {
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }
}
