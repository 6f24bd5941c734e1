// Stand-in for the Luban library (top.zibin:Luban): only the members this app calls.
package top.zibin.luban;

import java.io.File;

/**
 * Callbacks of Luban, all on the main thread: onStart once, then onSuccess or onError once per
 * input file, in input order.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
