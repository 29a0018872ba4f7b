// Stand-in for Play services' OnFailureListener, written from the app's callers.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
