// Stand-in for Play services' OnSuccessListener, written from the app's callers.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
