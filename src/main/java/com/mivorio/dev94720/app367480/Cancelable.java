/*
 * Single-method contract for stopping work, with an option to interrupt it if it is already
 * running.
 */
package com.mivorio.dev94720.app367480;

public interface Cancelable
{
    boolean cancel(boolean mayInterruptIfRunning);
}
