// Stand-in for Play services' OnCompleteListener, written from the app's callers.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
