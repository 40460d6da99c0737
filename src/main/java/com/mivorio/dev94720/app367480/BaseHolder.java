/*
 * Empty abstract base type with only a public no-argument constructor.
 */
package com.mivorio.dev94720.app367480;

public abstract class BaseHolder
{
    public BaseHolder() {}
}
