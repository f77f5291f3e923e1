/*
 * Implements Hook with nothing but an empty public constructor.
 */
package app;

import ralrarex.android.hook.Hook;

public final class MathHook implements Hook
{
    public MathHook()
    {
    }
}
