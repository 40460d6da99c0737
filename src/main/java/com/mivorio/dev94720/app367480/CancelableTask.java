/*
 * Subtype of Cancelable that adds no methods of its own and is implemented by task types.
 */
package com.mivorio.dev94720.app367480;

public interface CancelableTask
        extends Cancelable
{
}
