// A stand-in for an outside library's shrunk handle that the application only holds, written for
// this project. It carries nothing.
package com.squareup.a;

/**
 * Holds no state.
 */
public final class a
{
    public static final a a = new a();

    private a()
    {
    }
}
