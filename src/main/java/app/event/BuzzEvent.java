/*
 * Final class with no fields, methods or explicit constructor.
 */
package app.event;

public final class BuzzEvent {}
