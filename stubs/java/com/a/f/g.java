// Stand-in for the networking library's JSON-object listener, known only by its short name com.a.f.g.
// Written from the app's callers; both methods are called on the main thread.
package com.a.f;

import org.json.JSONObject;

public interface g {
    void a(JSONObject response);

    void a(com.a.d.a_2 error);
}
