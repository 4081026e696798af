/*
 * Pairs a register and an unregister call, each given a Context.
 */
package de.daltalix.lib;

import android.content.Context;

interface Registrable {
    void register(Context context);

    void unregister(Context context);
}
