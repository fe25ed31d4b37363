/*
 * A callback with one method that receives a single value of type T.
 */
package com.norlato.pt.ui.session;

public interface ValueCallback<T>
{
    void accept(T value);
}
