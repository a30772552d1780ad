/*
 * Empty final class that carries no payload and declares no members.
 */
package app.event;

public final class BlinkEvent {}
