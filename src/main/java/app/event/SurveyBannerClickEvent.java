package app.event;

/**
 * Has no fields; posted when the survey banner is tapped, to open the survey.
 */
public final class SurveyBannerClickEvent {}
