/*
 * Empty final class that holds no state and declares no members.
 */
package app.event;

public final class KnockEvent {}
