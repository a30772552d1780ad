/*
 * Empty final class that carries no data.
 */
package app.event;

public final class SignalEvent {}
