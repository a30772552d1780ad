/*
 * Final class with no fields or methods; it carries no payload.
 */
package app.event;

public final class HintEvent {}
